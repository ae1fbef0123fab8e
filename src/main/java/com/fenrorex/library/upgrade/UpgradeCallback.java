package com.fenrorex.library.upgrade;

import com.fenrorex.library.entity.upgrade.ReportReply;
import com.fenrorex.library.entity.upgrade.UpgradeReply;

/**
 * Public counterpart of the package-private CheckCallback: errors arrive as a single int state,
 * and an available update as UpgradeInfo rather than the raw reply.
 */
public interface UpgradeCallback {

    /**
     * 升级包已就绪，可进行升级
     */
    void onUpdateable(UpgradeInfo info);

    /**
     * 已处于最新版本
     */
    void onNoUpdate();

    /**
     * 开始下载，在这里对下载检测进行拦截，以此作出用户确认或再次确认
     *
     * @param body body
     * @return 返回true不进行下载更新并重置升级状态，可以在适当的时候调用手动升级接口
     */
    boolean onInterceptDownload(UpgradeReply body);

    /**
     * 更新包正在下载中
     */
    void onDownload(long readBytes, long totalBytes);

    /**
     * 升级过程中发生异常
     */
    void onError(int state);

    /**
     * 收到上报设备信息上报的结果
     *
     * @param state 上报结果 0为成功
     * @param reply reply
     */
    void onReportInfo(int state, ReportReply reply);
}
