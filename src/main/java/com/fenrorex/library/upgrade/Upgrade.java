/*
 * Runs the device's upgrade flow. A check over HTTP or push yields an UpgradeReply, and
 * handlerUpgrade compares its version with the stored request, then reuses a verified package,
 * downloads one through UpgradeDownload, or reports no update. An AtomicInteger status moves from
 * idle to check to download and back to idle, so overlapping HTTP checks and overlapping upgrade
 * handling are dropped. The constructor starts the push connection, and once it connects, handlers
 * for upgrade replies and device-info report replies are registered. All results reach the app
 * through the single UpgradeCallback.
 */
package com.fenrorex.library.upgrade;

import android.content.Context;
import android.text.TextUtils;

import com.fenrorex.library.common.Error;
import com.fenrorex.library.common.Network;
import com.fenrorex.library.common.Public;
import com.fenrorex.library.entity.mpush.Packet;
import com.fenrorex.library.entity.upgrade.BaseMsg;
import com.fenrorex.library.entity.upgrade.BaseReply;
import com.fenrorex.library.entity.upgrade.ReportInfo;
import com.fenrorex.library.entity.upgrade.ReportReply;
import com.fenrorex.library.entity.upgrade.UpgradeReply;
import com.fenrorex.library.entity.upgrade.UpgradeReq;
import com.fenrorex.library.gson.GsonFactory;
import com.fenrorex.library.mpush.IMPush;
import com.fenrorex.library.mpush.MPushHelper;
import com.fenrorex.library.mpush.MessageHandler;
import com.fenrorex.library.record.FileUtils;
import com.fenrorex.library.translate.MD5;
import com.fenrorex.logger.Logger;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Type;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <pre>
 *         软件升级对外API
 *
 *         1.检测升级方式分为http和push
 *
 *         2.push方式使用SDK提供的网络连接
 *
 * </pre>
 */
public class Upgrade {

    /**
     * Used as the key for the push callback, so that onDisconnected removes exactly this
     * registration.
     */
    private final String NAME = getClass().getSimpleName();

    public final static String APP_LITTLE_SECRET = "111";

    /**
     * All packages and temp files are kept here, and the constructor creates the directory.
     */
    private final static String DOWNLOAD_PATH = Public.ROOT_PATH + "/download";
    private final static String APK_NAME = "app_";
    private final static String FIRMWARE_NAME = "update_";
    private final static String APK_SUFFIX = ".apk";
    private final static String FIRMWARE_SUFFIX = ".zip";

    /**
     * Status values for mStatus. Every ending path (doError, doUpgrade, no update, intercepted
     * download) sets it back to STATE_IDIL.
     */
    private final static int STATE_IDIL = 0;
    private final static int STATE_CHECK = 1;
    private final static int STATE_DOWNLOAD = 2;
    private AtomicInteger mStatus = new AtomicInteger();

    /**
     * Values for allowNetwork. They are read only when a download is about to start, in
     * checkDownloadEnv.
     */
    public static final int NETWORK_ALL = 0;
    public static final int NETWORK_NONMOBILE = 1;

    private Context mContext;
    private static Upgrade mInstance;

    /**
     * Double-checked lazy singleton: the Context from the first call is kept, and any Context
     * passed later is ignored.
     */
    public static Upgrade getInstance(Context context) {
        if (mInstance == null) {
            synchronized (Upgrade.class) {
                if (mInstance == null) {
                    mInstance = new Upgrade(context);
                }
            }
        }
        return mInstance;
    }

    //允许的网络方式，比如需要wifi下更新则设置NETWORK_NONMOBILE
    private int allowNetWay = NETWORK_ALL;

    /**
     * Takes effect at the next download environment check, not on a download already started.
     */
    public void allowNetwork(int way) {
        this.allowNetWay = way;
    }

    private UpgradeCallback mCallback;

    /**
     * Without a callback, handlerUpgrade never downloads and resets the status to idle, because
     * the intercept check requires a non-null callback.
     */
    public void setCallback(UpgradeCallback callback) {
        mCallback = callback;
    }

    /**
     * Private so that getInstance controls creation. The push connection starts right away, but
     * mPush stays null until onConnected fires.
     */
    private Upgrade(Context context) {
        mContext = context;
        File download = new File(DOWNLOAD_PATH);
        if (!download.exists()) {
            download.mkdirs();
        }
        mStatus.set(STATE_IDIL);

        connectPush();
    }

    private IMPush mPush;

    /**
     * 尝试连接到推送服务器，以方便使用
     */
    private void connectPush() {
        // onConnected stores the push handle and registers both reply handlers, and onDisconnected
        // removes this callback by NAME. Until onConnected has run, push checks and device reports
        // return false.
        MPushHelper.build(mContext)
                .addCallback(NAME, new MPushHelper.ICallback() {
                    @Override
                    public void onConnected(IMPush mPush) {
                        Upgrade.this.mPush = mPush;
                        registerPushUpgrade();
                        registerPushReportInfo();
                    }

                    @Override
                    public void onDisconnected() {
                        MPushHelper.build(mContext).delCallback(NAME);
                    }
                });
    }

    private void registerPushUpgrade() {
        if (mPush != null) {
            // The packet body is an untyped object, so it is serialised back to JSON and parsed
            // with a TypeToken to get a typed BaseReply<UpgradeReply>. A null packet, body, reply
            // or reply body is silently ignored.
            mPush.register("iq", Public.PACKET_IQ_UPGRADE, new MessageHandler() {
                @Override
                public void handler(Packet packet, byte[] bytes, IMPush mPush) {
                    if (packet != null) {
                        Object body = packet.getBody();
                        if (body != null) {
                            String json = GsonFactory.getGson().toJson(body);
                            Logger.json(json);
                            Type type = new TypeToken<BaseReply<UpgradeReply>>() {
                            }.getType();
                            BaseReply<UpgradeReply> baseMsg = GsonFactory.getGson().fromJson(json, type);
                            if (baseMsg != null) {
                                UpgradeReply upgradeReply = baseMsg.getBody();
                                if (upgradeReply != null) {
                                    handlerUpgrade(upgradeReply);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    private void registerPushReportInfo() {
        if (mPush != null) {
            mPush.register("iq", Public.PACKET_REPORT_INFO, new MessageHandler() {
                @Override
                public void handler(Packet packet, byte[] bytes, IMPush mPush) {
                    if (packet != null) {
                        Object object = packet.getBody();
                        if (object != null) {
                            String json = GsonFactory.getGson().toJson(object);
                            Logger.d("reply report device info : ");
                            Logger.json(json);
                            Type type = new TypeToken<BaseReply<ReportReply>>() {
                            }.getType();
                            BaseReply<ReportReply> reply = GsonFactory.getGson().fromJson(json, type);
                            if (reply != null) {
                                // A reply code equal to HTTP_SUCCESS is turned into 0, the success
                                // value onReportInfo expects; any other code is passed on
                                // unchanged.
                                int code = reply.getCode();
                                if (code == Error.HTTP_SUCCESS) {
                                    code = 0;
                                }
                                if (mCallback != null) {
                                    mCallback.onReportInfo(code, reply.getBody());
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 通过HTTP访问检测升级
     *
     * @param upgradeReq 升级请求实体类
     */
    public void checkForUpgrade(String baseURL, UpgradeReq upgradeReq) {
        Logger.d("check upgrade");
        // Runs only from idle. A second call while a check or download is in progress is ignored
        // without any callback.
        if (mStatus.compareAndSet(STATE_IDIL, STATE_CHECK)) {
            // Stored so that handlerUpgrade can compare the reply's version with the current one.
            mUpgradeReq = upgradeReq;
            UpgradeImpl.checkUpgrade(mContext, baseURL, upgradeReq, new CheckCallback() {
                @Override
                public void onUpdateable(UpgradeReply body) {
                    // Moves the status from check to download. An error instead resets it to idle
                    // through doError.
                    handlerUpgrade(body);
                }

                @Override
                public void onException(Throwable throwable) {
                    Logger.e(throwable, "check upgrade fail");
                    // Every exception is reported as a network error, while server errors pass
                    // their own state.
                    doError(Error.ERR_UPGRADE_NETWORK);
                }

                @Override
                public void onError(int state, String msg) {
                    Logger.e("upgrade error : " + state + " msg : " + msg);
                    doError(state);
                }
            });
        }
    }

    /**
     * 通过推送方式检查更新，收到推送后在注册器{@link Upgrade#registerPushUpgrade()}中接收结果
     */
    public boolean checkUpgradeByPush(UpgradeReq upgradeReq) {
        // Does not touch mStatus; the reply is handled later by the handler from
        // registerPushUpgrade. Returns true only when a push connection exists and sendPush
        // returns 0, and false for a null request.
        if (upgradeReq != null) {
            mUpgradeReq = upgradeReq;
            BaseMsg<UpgradeReq> requestBaseMsg = new BaseMsg<UpgradeReq>();
            requestBaseMsg.setBody(upgradeReq);
            Packet packet = new Packet();
            packet.setMsgName("iq");
            packet.setQuery(Public.PACKET_IQ_UPGRADE);
            packet.setBody(requestBaseMsg);
            if (mPush != null) {
                String json = GsonFactory.getGson().toJson(packet);
                byte[] data = json.getBytes(Public.PUSH_ENCODE);
                int state = mPush.sendPush(data);
                return state == 0;
            }
        }
        return false;
    }

    /**
     * 上报设备基本信息
     */
    public boolean reportDeviceInfo(ReportInfo reportInfo) {
        if (mPush != null && reportInfo != null) {
            // The sender field is the account from the push configuration, and the reply arrives
            // at the handler registered in registerPushReportInfo.
            String target = mPush.getPushConfig().getAccount();
            Packet packet = new Packet<BaseMsg<ReportInfo>>();
            packet.setFrom(target);
            packet.setMsgName("iq");
            packet.setQuery(Public.PACKET_REPORT_INFO);
            BaseMsg<ReportInfo> baseMsg = new BaseMsg<ReportInfo>();
            baseMsg.setCmd(1);
            baseMsg.setBody(reportInfo);
            packet.setBody(baseMsg);
            Logger.d("report device info : " + packet);
            String json = GsonFactory.getGson().toJson(packet);
            byte[] data = json.getBytes(Public.PUSH_ENCODE);
            int state = mPush.sendPush(data);
            return state == 0;
        }
        return false;
    }

    /**
     * 手动触发升级处理，一般用于手动在线扫描升级之后的升级判定
     */
    public void handlerUpgrade(final UpgradeReply body) {
        // Ignored for a null body or while a download is already under way. Both idle (push or
        // manual calls) and check (HTTP) are accepted as starting states.
        if (body != null) {
            if (mStatus.compareAndSet(STATE_IDIL, STATE_DOWNLOAD)
                    || mStatus.compareAndSet(STATE_CHECK, STATE_DOWNLOAD)) {
                // Version comparison, MD5 hashing and file work run on a new thread, so the
                // callbacks fire off the caller's thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d("upgrade body : " + body);

                        int upgradeType = body.getFirmwareType();
                        String packetPath = null;
                        boolean upgradeable = false;
                        String newVersion = body.getVersionName();
                        // An empty new version, no stored request, an empty current version, an
                        // unknown type or a version that is not newer all leave upgradeable false
                        // and report onNoUpdate. Example: app version "2.1" against "2.0" gives
                        // DOWNLOAD_PATH/app_2.1.apk.
                        if (!TextUtils.isEmpty(newVersion) && mUpgradeReq != null) {
                            String oldVersion;
                            // 1为应用安装包，0为固件包
                            if (upgradeType == 1) {
                                oldVersion = mUpgradeReq.getVersionName();
                                if (!TextUtils.isEmpty(oldVersion)) {
                                    if (compareVersion(newVersion, oldVersion) > 0) {
                                        upgradeable = true;
                                        packetPath = DOWNLOAD_PATH
                                                + "/"
                                                + APK_NAME
                                                + newVersion
                                                + APK_SUFFIX;
                                    }
                                }
                            } else if (upgradeType == 0) {
                                oldVersion = mUpgradeReq.getFirmwareVersion();
                                if (!TextUtils.isEmpty(oldVersion)) {
                                    if (compareVersion(newVersion, oldVersion) > 0) {
                                        upgradeable = true;
                                        packetPath = DOWNLOAD_PATH
                                                + "/"
                                                + FIRMWARE_NAME
                                                + newVersion
                                                + FIRMWARE_SUFFIX;
                                    }
                                }
                            }
                        }
                        if (upgradeable) {
                            final UpgradeInfo upgradeInfo = toUpgradeInfo(body);
                            upgradeInfo.setPacketPath(packetPath);
                            File file = new File(packetPath);
                            // A package already on disk is reused only if its MD5 matches;
                            // verifyPackage deletes a mismatching file, which is then downloaded
                            // again.
                            if (file.exists() && verifyPackage(upgradeInfo)) {
                                //文件已存在，且MD5匹配
                                Logger.d("upgrade has download");
                                doUpgrade(upgradeInfo);
                            } else {
                                Logger.d("upgrade intercept download ");
                                // A download starts only with a callback that does not intercept,
                                // and every other case ends here with the status back at idle.
                                if (mCallback != null && !mCallback.onInterceptDownload(body)) {
                                    long fileSize = body.getPackageSize();
                                    // When this returns false, checkDownloadEnv has already
                                    // reported the error and reset the status.
                                    if (checkDownloadEnv(DOWNLOAD_PATH, fileSize)) {
                                        String fileName;
                                        if (upgradeType == 1) {
                                            fileName = APK_NAME;
                                        } else {
                                            fileName = FIRMWARE_NAME;
                                        }
                                        // Keeps only this version's partial temp file so its
                                        // download can resume, and deletes every other file with
                                        // the same prefix first.
                                        String filter = upgradeInfo.getPacketPath() + UpgradeDownload.TEMP_SUFFIX;
                                        deleteHistory(fileName, filter);
                                        downloadUpgrade(body.getUrl(), upgradeInfo);
                                    }
                                } else {
                                    //重置升级状态
                                    mStatus.set(STATE_IDIL);
                                }
                            }
                        } else {
                            Logger.d("not upgrade");
                            mStatus.set(STATE_IDIL);
                            if (mCallback != null) {
                                mCallback.onNoUpdate();
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * 检查下载环境
     *
     * @param downPath 下载路径
     * @param fileSize 文件大小
     * @return 返回false则不再进行下载
     */
    private boolean checkDownloadEnv(String downPath, long fileSize) {
        boolean state = false;
        //剩余存储空间
        long store = FileUtils.getAvailableSize(downPath);
        //可用容量要大于300M
        long leftSize = store - fileSize;
        // The 300 MiB floor is 300*1024*1024 = 314572800 bytes left after the package. Example:
        // 500 MiB free minus a 250 MiB package leaves 250 MiB, so the download is refused with
        // ERR_RECORD_LOWER_STORE_SPACE.
        if (leftSize >= 314572800L) {
            int type = Network.hasNetworkType(mContext);
            // 0为无网络连接
            if (type != 0) {
                //当用户只允许非移动网络更新，6为移动网络
                if (allowNetWay == NETWORK_NONMOBILE && type == 6) {
                    doError(Error.ERR_DOWNLOAD_INMOBILE);
                } else {
                    state = true;
                }
            } else {
                //网络异常
                doError(Error.ERR_NO_INTERNET);
            }
        } else {
            Logger.e("store valid size : " + store + " file size : " + fileSize);
            //存储空间不足
            doError(Error.ERR_RECORD_LOWER_STORE_SPACE);
        }
        // Every false return has already gone through doError, which resets the status and
        // notifies the callback.
        return state;
    }

    /**
     * 按点分段比较版本号，两边都是数字的段按数值比较
     */
    private static int compareVersion(String newVersion, String oldVersion) {
        // Missing segments count as "0", so "1.2" equals "1.2.0". Segments of 1 to 18 digits on
        // both sides are compared as longs, a length parseLong cannot overflow, so "1.10" beats
        // "1.9". Any other pair is compared as case-insensitive strings, so "2b" is above "2a".
        String[] news = newVersion.split("\\.");
        String[] olds = oldVersion.split("\\.");
        for (int i = 0; i < Math.max(news.length, olds.length); i++) {
            String a = i < news.length ? news[i] : "0";
            String b = i < olds.length ? olds[i] : "0";
            int diff = a.matches("\\d{1,18}") && b.matches("\\d{1,18}")
                    ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareToIgnoreCase(b);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private UpgradeInfo toUpgradeInfo(UpgradeReply body) {
        UpgradeInfo info = new UpgradeInfo();
        info.setVersion(body.getVersionCode());
        info.setVersionName(body.getVersionName());
        info.setDescription(body.getDescription());
        // Only a value of exactly 1 marks the upgrade as forced.
        info.setForce(body.getForces() == 1);
        info.setPacketType(body.getFirmwareType());
        info.setMd5(body.getMd5());
        return info;
    }

    private UpgradeReq mUpgradeReq;


    /**
     * Each call makes a fresh UpgradeDownload. A completed package is MD5-checked before
     * doUpgrade, and a bad one gives ERR_UPGRADE_INVALIDFILE after verifyPackage has deleted it.
     */
    private void downloadUpgrade(String url, UpgradeInfo info) {
        Logger.d("download upgrade : " + url);
        UpgradeDownload download = new UpgradeDownload(mContext, url, info);
        download.setCallback(new UpgradeDownload.Callback() {
            @Override
            public void onError(int state) {
                Logger.e("download upgrade failure, state : " + state);
                doError(state);
            }

            @Override
            public void onProgress(long readBytes, long totalBytes) {
                if (mCallback != null) {
                    mCallback.onDownload(readBytes, totalBytes);
                }
            }

            @Override
            public void onCompleted(UpgradeInfo info) {
                Logger.d("download upgrade completed, " + info);
                if (verifyPackage(info)) {
                    doUpgrade(info);
                } else {
                    doError(Error.ERR_UPGRADE_INVALIDFILE);
                }
            }
        });
        download.startDownload();
    }

    /**
     * The status returns to idle before the callback, so the app can start a new check from inside
     * onError.
     */
    private void doError(int error) {
        Logger.d("upgrade error = " + error);
        mStatus.set(STATE_IDIL);
        if (mCallback != null) {
            mCallback.onError(error);
        }
    }

    /**
     * As in doError, idle is restored before onUpdateable so that the next check is not blocked.
     */
    private void doUpgrade(UpgradeInfo info) {
        mStatus.set(STATE_IDIL);
        if (mCallback != null) {
            mCallback.onUpdateable(info);
        }
    }

    /**
     * 验证升级包正确性
     *
     * @param info 升级信息
     * @return true升级包正确
     */
    private boolean verifyPackage(UpgradeInfo info) {
        // Returns false and deletes the file when the local hash is empty or differs from the
        // expected MD5 (compared ignoring case). An empty path returns false without touching any
        // file.
        boolean state = false;
        String packetPath = info.getPacketPath();
        if (!TextUtils.isEmpty(packetPath)) {
            File file = new File(packetPath);
            String localMD5 = MD5.md5(file);
            Logger.d("md5 = " + localMD5);
            if (!TextUtils.isEmpty(localMD5)) {
                String remoteMD5 = info.getMd5();
                state = localMD5.equalsIgnoreCase(remoteMD5);
            }
            if (!state) {
                file.delete();
            }
        }
        return state;
    }

    /**
     * 删除历史版本
     *
     * @param name   文件名前缀
     * @param filter 需保留的文件路径
     */
    private void deleteHistory(final String name, final String filter) {
        File download = new File(DOWNLOAD_PATH);
        if (download.exists()) {
            File[] history = download.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // A file survives only if its name is a suffix of filter. For example, a
                    // filter ending in app_2.1.apk_temp keeps app_2.1.apk_temp but deletes
                    // app_2.0.apk and app_2.1.apk.
                    return filename.startsWith(name) && !filter.endsWith(filename);
                }
            });
            if (history != null) {
                for (File file : history) {
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
    }

}
