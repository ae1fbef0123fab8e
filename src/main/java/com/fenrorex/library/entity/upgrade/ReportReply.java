package com.fenrorex.library.entity.upgrade;

/**
 * 设备信息上报应答
 */
public class ReportReply {

}
