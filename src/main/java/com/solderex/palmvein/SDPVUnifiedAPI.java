/*
 * Wraps palm-vein capture, feature extraction, enrollment and 1:N storage behind one lazily
 * created singleton. It combines a device API (capture, light, firmware), a traditional feature
 * service, an AI region-of-interest detector and a deep-learning recognizer, and keeps the
 * template store in IndexPoolManager. Three flags gate most calls: isDeviceConnect, isServiceInit
 * and isCachePoolInit. traceImage keeps a four-frame window and reports a stable frame through the
 * TraceListener. enroll gathers four extractions and fuses them into a 10240-byte template
 * (2048-byte index followed by an 8192-byte vein template), the same layout that insertPalm,
 * updatePalm and identifyFeature1_1 expect.
 */
package com.solderex.palmvein;

import android.content.Context;

import com.solderex.palmvein.bean.EnrollPicture;
import com.solderex.palmvein.bean.EnrollResult;
import com.solderex.palmvein.bean.ExtractBean;
import com.solderex.palmvein.bean.PalmIndex;
import com.solderex.palmvein.bean.TraceBean;
import com.solderex.palmvein.bean.UnifiedMsg;
import com.solderex.palmvein.callback.IdentifyListener;
import com.solderex.palmvein.callback.PalmEnroll;
import com.solderex.palmvein.callback.TraceListener;
import com.solderex.palmvein.device.SDPVDeviceAPI;
import com.solderex.palmvein.device.bean.CaptureResult;
import com.solderex.palmvein.device.bean.DeviceMsg;
import com.solderex.palmvein.service.PVM310PalmRecognition;
import com.solderex.palmvein.service.SDPVServiceAPI;
import com.solderex.palmvein.service.ai.SDPVServiceAIAPI;
import com.solderex.palmvein.service.bean.DetectRoiResult;
import com.solderex.palmvein.service.bean.ExtractFeatureResult;
import com.solderex.palmvein.service.bean.MergeFeatureResult;
import com.solderex.palmvein.service.bean.ServiceMsg;
import com.solderex.palmveinusb.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 统一接口 一次调用
 */
public class SDPVUnifiedAPI {
    /**
     * Shared instance, created on the first getInstance call and never replaced afterwards.
     */
    private static SDPVUnifiedAPI control;
    /**
     * Built in the constructor but not usable until initService succeeds; stabilityCheck,
     * extractFeature, mergeFeature and checkTmpl all go through it.
     */
    protected SDPVServiceAPI mSDPVServiceAPI;
    protected SDPVDeviceAPI mSDPVDeviceAPI;
    /**
     * 深度学习掌静脉识别
     * */
    protected PVM310PalmRecognition detect;
    /**
     * Set only by a successful initDevice and cleared by terminateDevice or a successful firmware
     * upgrade; captureImage, lightLed and the version and serial getters return -4012 while it is
     * false.
     */
    protected boolean isDeviceConnect = false;
    /**
     * True only when both the traditional and the AI service accepted the key.
     */
    protected boolean isServiceInit = false;
    /**
     * 缓存池是否已初始化
     */
    protected boolean isCachePoolInit = false;
    /**
     * Null until initDevice is called, in which case identifyFeature falls back to its built-in
     * Chinese tips.
     */
    private Context mContext;
    /**
     * Receives enrollTimes, enrollTips, enrollComplete and enrollFail from enroll; each call
     * checks it for null, so enrolling without a listener still runs but reports nothing.
     */
    protected PalmEnroll enrollListener;
    /**
     * 注册采集的图像
     */
    private final List<byte[]> enrollPicture = new ArrayList<>(4);
    /**
     * Four 4096-byte traditional feature slots, 16384 bytes in all, filled by jointTmpl and merged
     * when the fourth slot is filled.
     */
    protected byte[] tmpl_merge;
    /**
     * Four 512-byte deep-learning index slots, 2048 bytes in all, parallel to tmpl_merge and fused
     * into one 2048-byte index.
     */
    protected byte[] tmpl_index;
    /**
     * Count of filled slots in the current enrollment, from 0 to 4; it is reset by
     * setEnrollListener and after each merge attempt.
     */
    protected int tmplIndex;
    private String deviceName;

    /**
     * Passed to IndexPoolManager to choose how the cache pool is set up; the single-argument
     * initCachePool only ever picks RK3399 or DEFAULT.
     */
    public enum ChipType {
        RK3288,
        RK3399,
        DEFAULT,
        RK3568
    }

    /**
     * Only constructs the four collaborators; nothing is initialized until initService,
     * initDevice, initModel and initCachePool are called.
     */
    private SDPVUnifiedAPI() {
        mSDPVServiceAPI = new SDPVServiceAPI();
        mSDPVDeviceAPI = new SDPVDeviceAPI();
        mSDPVServiceAIAPI = new SDPVServiceAIAPI();
        detect = new PVM310PalmRecognition();
    }

    public static SDPVUnifiedAPI getInstance() {
        //若 control 没有创建,则进入代码块
        if (control == null) {
            //锁定代码块
            synchronized (SDPVUnifiedAPI.class) {
                //再次进入判断 若control未创建,则初始化一个control对象
                if (control == null) {
                    control = new SDPVUnifiedAPI();
                }
            }
        }
        // Every caller shares this instance, so the flags, the enrollment buffers and the tracing
        // window are shared by all callers as well.
        return control;
    }

    /**
     * SDK版本名称
     */
    private static final String VERSION_NAME = "2.3.2.311_20241223";

    /**
     * 初始化service模块,需要先调用
     *
     * @param key 密匙
     */
    public ServiceMsg<String> initService(String key) {
        // A repeated call reports 0 without passing the new key to either service.
        if (isServiceInit) {
            return new ServiceMsg<>(0);
        }
        ServiceMsg<String> msg = mSDPVServiceAPI.initialize(key);
        // Both 0 and -4003 count as acceptance here and for the AI service below; the AI service
        // is initialized only after the traditional one is accepted.
        if (msg.getResultCode() == 0 || msg.getResultCode() == -4003) {
            int aiResultCode = mSDPVServiceAIAPI.initialize(key).getResultCode();
            if (aiResultCode != 0 && aiResultCode != -4003) {
                // When the AI service rejects the key, the returned message carries the AI code
                // instead of the traditional result, and isServiceInit stays false.
                msg.changeResult(aiResultCode);
            } else {
                isServiceInit = true;
            }
        }
        return msg;
    }

    /**
     * 初始化设备
     *
     * @param mContext 上下文
     */
    public DeviceMsg<String> initDevice(Context mContext) {
        // The context is stored before the connection check, so a later call still replaces the
        // context used for identifyFeature's tips.
        this.mContext = mContext;
        if (isDeviceConnect) {
            return new DeviceMsg<>(0);
        }
        DeviceMsg<String> msg = mSDPVDeviceAPI.initialize(mContext);
        if (msg.getResultCode() == 0) {
            isDeviceConnect = true;
        }
        return msg;
    }


    /**
     * 初始化深度模型与软阈值
     */
    public int initModel() {
        // No flag records this; the recognizer's return code is passed through unchanged.
        return detect.PVM310InitFunc();
    }

    /**
     * 释放深度模型与软阈值
     */
    public void releaseModel() {
        detect.PVM310ReleaseFunc();
    }

    /**
     * 初始化软阈值算法比对，并且加载library库。
     *
     * @param context  应用上下文
     * @param chipType 机芯类型
     */
    public void initCachePool(Context context, ChipType chipType) {
        if (isCachePoolInit) {
            return;
        }
        // The application context is passed on, so the pool does not hold the caller's context.
        IndexPoolManager.getInstance().initCachePool(context.getApplicationContext(), chipType);
        isCachePoolInit = true;
    }

    /**
     * 初始化软阈值算法，加载library库。
     * 通过 {@link Runtime#availableProcessors()} 获取CPU核数：不少于 6 核时按 RK3399 处理，否则使用 DEFAULT
     *
     * @param context 应用上下文
     */
    public void initCachePool(Context context) {
        if (isCachePoolInit) {
            return;
        }
        ChipType chipType;

        // For example, 8 reported cores selects RK3399 and 4 cores selects DEFAULT; RK3288 and
        // RK3568 are only reachable through the two-argument overload.
        int cpuCount = Runtime.getRuntime().availableProcessors();
        if (cpuCount >= 6) {
            chipType = ChipType.RK3399;
        } else {
            chipType = ChipType.DEFAULT;
        }

        IndexPoolManager.getInstance().initCachePool(context.getApplicationContext(), chipType);

        isCachePoolInit = true;
    }

    /**
     * 断开设备
     */
    public void terminateDevice() {
        // Clearing the flag lets a later initDevice open the device again instead of returning
        // early.
        if (isDeviceConnect) {
            mSDPVDeviceAPI.terminate();
            isDeviceConnect = false;
        }
    }

    /**
     * 断开服务并释放资源
     */
    public void terminateService() {
        // Both services are shut down together, mirroring initService, which only sets the flag
        // after both accepted the key.
        if (isServiceInit) {
            mSDPVServiceAPI.terminate();
            mSDPVServiceAIAPI.terminate();
            isServiceInit = false;
        }
    }

    /**
     * 采集图片
     */
    public DeviceMsg<CaptureResult> captureImage() {
        if (isDeviceConnect) {
            return mSDPVDeviceAPI.captureImage();
        }
        // -4012 is the not-connected result shared by every device call gated on isDeviceConnect.
        return new DeviceMsg<>(-4012);
    }

    /**
     * 控制灯光
     *
     * @param lightState 灯光状态
     * @param lightValue 灯光参数
     */
    public DeviceMsg<String> lightLed(int lightState, long lightValue) {
        if (isDeviceConnect) {
            return mSDPVDeviceAPI.lightLed(lightState, lightValue);
        }
        return new DeviceMsg<>(-4012);
    }

    /**
     * 对图像做遮罩处理
     *
     * @param data 图像数据
     */
    public DeviceMsg<byte[]> maskImage(byte[] data) {
        // Unlike the other device calls, this one is not gated on isDeviceConnect.
        return mSDPVDeviceAPI.maskImage(data);
    }

    /**
     * 获取设备版本
     */
    public DeviceMsg<String> getFirmwareVersion() {
        if (isDeviceConnect) {
            return mSDPVDeviceAPI.getFirmwareVersion();
        }
        return new DeviceMsg<>(-4012);
    }

    /**
     * 获取设备序列号
     */
    public DeviceMsg<String> getSerialNumber() {
        if (isDeviceConnect) {
            return mSDPVDeviceAPI.getSerialNumber();
        }
        return new DeviceMsg<>(-4012);
    }

    /**
     * AI探测掌静脉
     *
     * @param data 图像数据
     */
    public ServiceMsg<DetectRoiResult> detectRoi(byte[] data) {
        // Not gated on isServiceInit; the AI service's own result code is returned as is.
        return mSDPVServiceAIAPI.detectRoi(data);
    }


    /**
     * 缓存的int数组
     */
    int[] image_roi_rect = new int[32];
    /**
     * 缓存的图像集合,稳定性判定集合
     */
    List<TraceBean> cacheImage = Collections.synchronizedList(new ArrayList<>(4));

    /**
     * 图像缓存的大小
     */
    public static final int image_roi_rect_size = 4;

    /**
     * 采集状态
     */
    public enum CaptureState {
        /**
         * traceImage itself never receives this value; callers report it through
         * NotifyCaptureState.
         */
        FAIL, SUCCESS;
    }

    /**
     * 通知 捕获状态
     */
    public void NotifyCaptureState(CaptureState captureState) {
        // Only FAIL has an effect: the tracing window is emptied and the instability count
        // restarts, so the next stability check needs four fresh frames.
        if (captureState == CaptureState.FAIL) {
            cacheImage.clear();
            instabilityTimes = 0;
        }
    }

    /**
     * Output slot for stabilityCheck, read as an offset back from the newest frame when four
     * unstable results pass.
     */
    int[] goodIndex = new int[1];

    long startTime = 0;
    /**
     * 监听器
     */
    private TraceListener mTraceListener;
    /**
     * 不稳定次数,连续 4 次稳定性判定不稳定时,取 goodIndex 指向的图像
     */
    private volatile int instabilityTimes = 0;

    /**
     * 追踪实时图像，图像稳定后以监听器的方式回调结果
     *
     * @param data 图像数据
     */
    public ServiceMsg<DetectRoiResult> traceImage(byte[] data) {
        // Frames are buffered only when ROI detection succeeds; on a failed detection the window
        // is left unchanged and the detection result is returned.
        ServiceMsg<DetectRoiResult> serviceMsg = mSDPVServiceAIAPI.detectRoi(data);
        if (serviceMsg.getResultCode() == 0) {
            TraceBean traceBean = new TraceBean(serviceMsg.getData().getRoiRect(), data, serviceMsg.getData().getImageRoi());
            try {
                cacheImage.add(traceBean);
                // The check runs only once four detected frames are buffered; the finally block
                // trims the window back to three after each full pass.
                if (cacheImage.size() >= image_roi_rect_size) {
                    for (int i = 0; i < cacheImage.size(); i++) {
                        // Packs eight ints per frame, newest first: for i = 0 slots 0 to 7 come
                        // from list index 3 (the newest frame), and for i = 3 slots 24 to 31 come
                        // from index 0 (the oldest).
                        image_roi_rect[i * 8] = cacheImage.get(3 - i).getRoiPoint()[0];
                        image_roi_rect[i * 8 + 1] = cacheImage.get(3 - i).getRoiPoint()[1];
                        image_roi_rect[i * 8 + 2] = cacheImage.get(3 - i).getRoiPoint()[2];
                        image_roi_rect[i * 8 + 3] = cacheImage.get(3 - i).getRoiPoint()[3];
                        image_roi_rect[i * 8 + 4] = cacheImage.get(3 - i).getRoiPoint()[4];
                        image_roi_rect[i * 8 + 5] = cacheImage.get(3 - i).getRoiPoint()[5];
                        image_roi_rect[i * 8 + 6] = cacheImage.get(3 - i).getRoiPoint()[6];
                        image_roi_rect[i * 8 + 7] = cacheImage.get(3 - i).getRoiPoint()[7];
                    }
                    // The length passed is 4 × 8 = 32, exactly the size of image_roi_rect.
                    int msg = mSDPVServiceAPI.stabilityCheck(image_roi_rect, image_roi_rect_size * 8, goodIndex);
                    // A 0 result means the window is stable; the newest frame is reported and the
                    // instability count restarts.
                    if (msg == 0) {
                        instabilityTimes = 0;
                        ServiceMsg<TraceBean> bean = new ServiceMsg<>(msg);
                        bean.setData(cacheImage.get(cacheImage.size() - 1));
                        if (mTraceListener != null) {
                            mTraceListener.TraceResult(bean);
                        }
                    } else if (msg == -2060) {
                        instabilityTimes++;
                        if (instabilityTimes == image_roi_rect_size) {
                            instabilityTimes = 0;
                            ServiceMsg<TraceBean> bean = new ServiceMsg<>(0);
                            if (mTraceListener != null) {
                                // The chosen frame is counted back from the newest: goodIndex 0
                                // picks the newest frame and 3 picks the oldest of the four.
                                bean.setData(cacheImage.get(cacheImage.size() - 1 - goodIndex[0]));
                                mTraceListener.TraceResult(bean);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Errors from the check or from the listener are only printed; the caller still
                // gets the detection result below.
                e.printStackTrace();
            } finally {
                // Dropping the oldest frame keeps a sliding window of four, so each new frame
                // after the fourth triggers a check against the three before it, even when the
                // check or the listener threw.
                if (cacheImage.size() >= image_roi_rect_size) {
                    cacheImage.remove(0);
                }
            }
        }
        // The return value reports ROI detection only; stability results reach the caller through
        // the TraceListener.
        return serviceMsg;
    }

    /**
     * 获取特征信息
     *
     * @param data 图像数据
     */
    public UnifiedMsg<ExtractBean> getFeature(byte[] data) {
        // Runs the traditional extractor first and the deep-learning index second; both must
        // return 0 before an ExtractBean is built.
        ServiceMsg<ExtractFeatureResult> tradition_tmp = mSDPVServiceAPI.extractFeature(data);
        if (tradition_tmp.getResultCode() == 0) {
            //深度学习特征的索引
            byte[] deepLearn_index = new byte[512];
            // Fills a 512-byte index, which enroll later places in one 512-byte slot of
            // tmpl_index.
            int resultCode = detect.PVM310ExtractFeatSortFunc(data, 128, 128, deepLearn_index, 512);
            UnifiedMsg<ExtractBean> bean;
            if (resultCode == 0) {
                bean = new UnifiedMsg<>(0);
                bean.setData(new ExtractBean(deepLearn_index, tradition_tmp.getData().getFeature()));
            } else {
                // A recognizer failure returns only its code, with no tip text, unlike a failure
                // of the traditional extractor.
                bean = new UnifiedMsg<>(resultCode);
            }
            return bean;
        } else {
            return new UnifiedMsg<>(tradition_tmp.getResultCode(), tradition_tmp.getMessageTip(), tradition_tmp.getMessageTip_en());
        }
    }

    /**
     * 获取特征信息，结果为 512 字节索引 + 4096 字节特征
     *
     * @param data 图像数据
     */
    public UnifiedMsg<byte[]> getPalmVeinFeature(byte[] data) {
        ServiceMsg<ExtractFeatureResult> tradition_tmp = mSDPVServiceAPI.extractFeature(data);
        if (tradition_tmp.getResultCode() == 0) {
            //深度学习特征的索引
            byte[] deepLearn_index = new byte[512];
            int resultCode = detect.PVM310ExtractFeatSortFunc(data, 128, 128, deepLearn_index, 512);
            UnifiedMsg<byte[]> bean;
            if (resultCode == 0) {
                bean = new UnifiedMsg<>(0);
                // Layout is 512 index bytes followed by 4096 feature bytes, 4608 in all; the
                // feature must be at least 4096 bytes or the copy throws.
                byte[] cache = new byte[4608];
                System.arraycopy(deepLearn_index, 0, cache, 0, 512);
                System.arraycopy(tradition_tmp.getData().getFeature(), 0, cache, 512, 4096);
                bean.setData(cache);
            } else {
                bean = new UnifiedMsg<>(resultCode);
            }
            return bean;
        } else {
            return new UnifiedMsg<>(tradition_tmp.getResultCode(), tradition_tmp.getMessageTip(), tradition_tmp.getMessageTip_en());
        }
    }

    /**
     * 特征提取，并提交比对缓存线程池
     *
     * @param data     图像数据
     * @param listener 监听
     */
    public void identifyFeature(byte[] data, IdentifyListener listener) {
        //根据context获取资源
        String tip_empty_database = "底库数据为空";
        // Built-in Chinese tips, replaced by localized resources below when a context was stored
        // by initDevice.
        String tip_image_quality = "图像质量差";
        String tip_cachePool_NotInit = "缓存池未初始化";
        if (mContext != null) {
            tip_empty_database = mContext.getString(R.string.empty_database);
            tip_image_quality = mContext.getString(R.string.poor_image_quality);
            tip_cachePool_NotInit = mContext.getString(R.string.cache_pool_not_initialized);
        }

        // Checks run in order: pool ready, library non-empty, then extraction, so an empty library
        // is reported without extracting anything.
        if (!isCachePoolInit) {
            listener.identifyResult(-4020, tip_cachePool_NotInit, null);
            //缓存池未初始化
            return;
        }

        //底库为空时不进行特征提取
        if (getPalmsCount() == 0) {
            listener.identifyResult(-4023, tip_empty_database, null);
            return;
        }

        UnifiedMsg<ExtractBean> tmp = getFeature(data);
        if (tmp.getResultCode() == 0) {
            // On success the match runs inside IndexPoolManager, which reports through the same
            // listener; each failure path above calls the listener directly.
            IndexPoolManager.getInstance().MultiplyThreadVerify(tmp.getData().getDeepLearnExtract(), tmp.getData().getTraditionExtract(), listener);
        } else {
            // Every extraction error gets the image-quality tip, but the listener still receives
            // the actual code.
            listener.identifyResult(tmp.getResultCode(), tip_image_quality, null);
        }
    }


    /**
     * 传统算法，1_1特征比对
     *
     * @param data          图像数据
     * @param veinTemplType 完整模板，长度 10240 (2048 索引 + 8192 掌静脉模板)
     */
    public UnifiedMsg<Void> identifyFeature1_1(byte[] data, byte[] veinTemplType) {
        // Expects the full enrolled layout: a 2048-byte index followed by an 8192-byte vein
        // template.
        if (veinTemplType.length != 10240) {
            return new UnifiedMsg<>(-4021, "掌静脉模板长度非法",
                    "Illegal template length");
        }

        byte[] veinTempl = new byte[8192];
        // Only the vein template part is used for one-to-one matching; the index bytes are
        // ignored.
        System.arraycopy(veinTemplType, 2048, veinTempl, 0, 8192);

        UnifiedMsg<ExtractBean> feature = getFeature(data);
        if (feature.getResultCode() == 0) {
            // The traditional feature of the probe image is compared with the stored template, and
            // the service's code and tips are returned unchanged.
            ServiceMsg<?> tradition_one_to_one = mSDPVServiceAPI.identifyFeature(feature.getData().getTraditionExtract(), veinTempl, 1);
            return new UnifiedMsg<>(tradition_one_to_one.getResultCode(), tradition_one_to_one.getMessageTip(), tradition_one_to_one.getMessageTip_en());
        } else {
            return new UnifiedMsg<>(feature.getResultCode(), "特征提取失败", "Feature extraction failed");
        }
    }

    /**
     * 为软阈值算法 初始化
     *
     * @param enrollListener 注册监听
     */
    public void setEnrollListener(PalmEnroll enrollListener) {
        // Calling this starts a fresh enrollment round; the slot buffers keep their old bytes but
        // are overwritten slot by slot from slot 0.
        tmplIndex = 0;//重置注册合并模板次数
        enrollPicture.clear();//清空注册图像
        this.enrollListener = enrollListener;
    }

    /**
     * 只合并传统模板
     */
    private void jointTmpl(byte[] veinTmpl) {
        if (tmpl_merge == null) {
            tmpl_merge = new byte[16384];
        }
        if (tmplIndex >= 4) {
            return;
        }
        System.arraycopy(veinTmpl, 0, tmpl_merge, tmplIndex * 4096, veinTmpl.length);
        tmplIndex += 1;
    }

    /**
     * 合并两个模板
     */
    private void jointTmpl(byte[] veinTmpl, byte[] smplIndex) {
        if (tmpl_merge == null) {
            tmpl_merge = new byte[16384];
            tmpl_index = new byte[2048];
        }
        // Once four slots are filled, further calls do nothing until tmplIndex is reset.
        if (tmplIndex >= 4) {
            return;
        }
        // Slot k starts at k × 4096 in the feature buffer and k × 512 in the index buffer; for
        // tmplIndex 2 that is byte 8192 and byte 1024.
        System.arraycopy(veinTmpl, 0, tmpl_merge, tmplIndex * 4096, veinTmpl.length);
        System.arraycopy(smplIndex, 0, tmpl_index, tmplIndex * 512, smplIndex.length);
        tmplIndex += 1;
    }

    /**
     * 注册
     *
     * @param picBean      注册Bean
     * @param enrollTipMsg 未使用
     */
    @Deprecated
    public void enroll(EnrollPicture picBean, int enrollTipMsg) {
        // enrollTipMsg is ignored; behaviour is the same as enroll(picBean).
        enroll(picBean);
    }

    /**
     * 注册
     *
     * @param picBean 注册Bean，累计 4 次后合并生成模板
     */
    public void enroll(EnrollPicture picBean) {
        // The pool must be ready before enrolling, even though the finished template is only
        // handed to the listener and not inserted here.
        if (!isCachePoolInit) {
            if (enrollListener != null) {
                enrollListener.enrollFail(new UnifiedMsg<>(-4020, "缓存池未初始化",
                        "Cache pool not initialized"));
                //缓存池未初始化
            }
            return;
        }
        if (picBean == null || picBean.getImage() == null || picBean.getImage_roi() == null) {
            if (enrollListener != null) {
                enrollListener.enrollFail(new UnifiedMsg<>(-4008));
                //参数异常 注册图像为空
            }
            return;
        }
        // Features come from the ROI image while the full image is the one kept for EnrollResult.
        UnifiedMsg<ExtractBean> feature = getFeature(picBean.getImage_roi());
        if (feature.getResultCode() == 0) {
            jointTmpl(feature.getData().getTraditionExtract(), feature.getData().getDeepLearnExtract());
            enrollPicture.add(picBean.getImage());
            if (enrollListener != null) {
                // Reports the new count, 1 to 4, after each successful extraction.
                enrollListener.enrollTimes(tmplIndex);
                //注册次数
            }
            if (tmplIndex == 4) {
                // Merges all four 4096-byte feature slots; the arguments 1 and 4 are passed as
                // given.
                ServiceMsg<MergeFeatureResult> tmpl = mSDPVServiceAPI.mergeFeature(tmpl_merge, 1, 4);
                byte[] smplIndex = new byte[2048];
                //合并所有模板的量化特征
                int tempResultCode = detect.PVM310FeatFusTemplSortFunc(tmpl_index, 4, smplIndex);
                // The count is reset before the results are checked, so a failed merge also
                // restarts the next round at slot 0.
                tmplIndex = 0;//重置
                if (tmpl.getResultCode() == 0 && tempResultCode == 0) {
                    // Builds the stored layout: fused 2048-byte index at 0 and merged template
                    // from 2048; the merged template must fit in 8192 bytes.
                    byte[] cache = new byte[10240];
                    System.arraycopy(smplIndex, 0, cache, 0, 2048);
                    System.arraycopy(tmpl.getData().getTmpl(), 0, cache, 2048, tmpl.getData().getTmpl().length);
                    EnrollResult enrollResult = new EnrollResult(cache, enrollPicture);
                    if (enrollListener != null) {
                        enrollListener.enrollComplete(enrollResult);
                        //注册成功
                    }
                } else {
                    if (enrollListener != null) {
                        if (tmpl.getResultCode() == 0) {
                            // When only the index fusion failed, its code is reported without tip
                            // text.
                            enrollListener.enrollFail(new UnifiedMsg<>(tempResultCode));
                            //注册失败
                        } else {
                            enrollListener.enrollFail(new UnifiedMsg<>(tmpl.getResultCode(), tmpl.getMessageTip(),
                                    tmpl.getMessageTip_en()));
                            //注册失败
                        }
                    }
                }
                // The collected images are dropped after both success and failure, so every round
                // starts with an empty list.
                enrollPicture.clear();
            }
        } else {
            if (enrollListener != null) {
                // A failed extraction does not advance the count; only the service's tip text is
                // passed on.
                enrollListener.enrollTips(feature.getMessageTip());
                //注册提示
            }
        }
    }

    /**
     * 启动升级固件
     *
     * @param path 升级固件 路径
     */
    public DeviceMsg<String> SDUpgradeFirmware(String path) {
        File sdFile = new File(path);
        if (!sdFile.exists()) {  //判断该文件是否存在
            // -4005 is returned before the device is contacted; this call does not check
            // isDeviceConnect.
            return new DeviceMsg<>(-4005);
        }
        DeviceMsg<String> msg = mSDPVDeviceAPI.upgradeFirmware(sdFile);
        if (msg.getResultCode() == 0) {
            // After a successful upgrade the device is closed, so initDevice must run again before
            // capture calls succeed.
            terminateDevice();
        }
        return msg;
    }

    /**
     * 特征模板校验
     *
     * @param allTmpl 模板数据，长度需不小于 8192 且小于 16384
     */
    public ServiceMsg<Void> checkTmpl(byte[] allTmpl) {
        // Lengths from 8192 to 16383 are accepted, otherwise -2022; only the first 8192 bytes are
        // checked.
        if (allTmpl == null || allTmpl.length < 8192 || allTmpl.length >= 16384) {
            return new ServiceMsg<>(-2022);
        }
        return getService().checkTmpl(allTmpl, 8192);
    }

    /**
     * 插入掌静脉数据
     * 注:生成的 token 放在返回结果的 data 中
     *
     * @param allTmpl : 所有模板 (10240 字节)
     */
    public UnifiedMsg<String> insertPalm(byte[] allTmpl) {
        // Passing null as the token makes the pool generate one, which is returned in the data.
        return insertPalm(allTmpl, null);
    }

    /**
     * 插入掌静脉数据
     * 注:生成的 token 放在返回结果的 data 中
     *
     * @param allTmpl 所有模板 (10240 字节)
     * @param token   唯一标识，长度需在 1 到 127 之间；
     *                为空(null)时自动生成 Token
     */
    public UnifiedMsg<String> insertPalm(byte[] allTmpl, String token) {
        // Checks run in order: pool ready, template not null, length 10240, template valid, token
        // length; the first failure is returned.
        if (!isCachePoolInit) {
            return new UnifiedMsg<>(-4020, "缓存池未初始化",
                    "Cache pool not initialized");
        }

        if (allTmpl == null) {
            return new UnifiedMsg<>(-4021, "插入模板不可为空",
                    "Insert template cannot be empty");
        }

        if (allTmpl.length != 10240) {
            return new UnifiedMsg<>(-4021, "插入模板长度非法",
                    "Illegal insertion template length");
        }

        byte[] veinTempl = new byte[8192];
        // Only the 8192-byte vein part is validated, but the full 10240 bytes, index included, are
        // stored.
        System.arraycopy(allTmpl, 2048, veinTempl, 0, 8192);//截取特征码

        if (getService().checkTmpl(veinTempl, 8192).getResultCode() != 0) {
            return new UnifiedMsg<>(-4021, "插入模板非法",
                    "Illegal insertion template");
        }

        String insert;
        // A null token means auto-generate, while an empty or 128-character token is rejected;
        // valid lengths are 1 to 127 characters.
        if (token == null) {
            insert = IndexPoolManager.getInstance().insertPalm(allTmpl);
        } else if (token.isEmpty() || token.length() >= 128) {
            return new UnifiedMsg<>(-4008, "输入Token长度非法",
                    "Illegal Token length entered");
        } else {
            insert = IndexPoolManager.getInstance().insertPalm(allTmpl, token);
        }
        // The pool signals failure with null, reported as -4010.
        if (insert == null) {
            return new UnifiedMsg<>(-4010, "插入数据失败",
                    "Failed inserting data");
        }
        UnifiedMsg<String> unifiedMsg = new UnifiedMsg<>(0);
        // The data holds the generated or caller-supplied token, which is the key for updatePalm,
        // removePalm and queryPalm.
        unifiedMsg.setData(insert);
        return unifiedMsg;
    }

    /**
     * 更新掌静脉数据
     *
     * @param token   用户自定义ID 长度需在 1 到 127 之间
     * @param allTmpl 所有模板 (10240 字节)
     */
    public UnifiedMsg<Void> updatePalm(String token, byte[] allTmpl) {
        if (!isCachePoolInit) {
            return new UnifiedMsg<>(-4020, "缓存池未初始化",
                    "Cache pool not initialized");
        }
        UnifiedMsg<Void> unifiedMsg;
        if (token == null || token.isEmpty() || token.length() >= 128) {
            return new UnifiedMsg<>(-4008, "输入token长度非法",
                    "Illegal token length");
        }

        if (allTmpl == null) {
            return new UnifiedMsg<>(-4021, "插入模板不可为空",
                    "Insert template cannot be empty");
        }

        if (allTmpl.length != 10240) {
            return new UnifiedMsg<>(-4021, "插入模板长度非法",
                    "Illegal insertion template length");
        }

        // Splits the template into its 2048-byte index and 8192-byte vein part for the PalmIndex
        // record.
        byte[] Tmpl_index = new byte[2048];
        byte[] veinTempl = new byte[8192];
        System.arraycopy(allTmpl, 0, Tmpl_index, 0, 2048);//截取索引
        System.arraycopy(allTmpl, 2048, veinTempl, 0, 8192);//截取特征码

        if (getService().checkTmpl(veinTempl, 8192).getResultCode() != 0) {
            return new UnifiedMsg<>(-4021, "插入模板非法",
                    "Illegal insertion template");
        }

        PalmIndex palmIndex = new PalmIndex();
        palmIndex.setToken(token);
        palmIndex.setIndexData(Tmpl_index);
        palmIndex.setPalmTemple(veinTempl);

        // A false result from the pool is reported as -4022.
        if (IndexPoolManager.getInstance().updatePalm(palmIndex)) {
            unifiedMsg = new UnifiedMsg<>(0);
        } else {
            unifiedMsg = new UnifiedMsg<>(-4022);
        }
        return unifiedMsg;
    }

    /**
     * 删除掌静脉数据
     *
     * @param token 用户自定义ID 长度需在 1 到 127 之间
     */
    public UnifiedMsg<Void> removePalm(String token) {
        if (!isCachePoolInit) {
            return new UnifiedMsg<>(-4020, "缓存池未初始化",
                    "Cache pool not initialized");
        }
        UnifiedMsg<Void> unifiedMsg;
        if (token == null || token.isEmpty() || token.length() >= 128) {
            return new UnifiedMsg<>(-4008, "输入token长度非法",
                    "Illegal token length");
        }
        // An empty library returns -4023 before the token is looked up.
        if (getPalmsCount() == 0) {
            return new UnifiedMsg<>(-4023, "底库数据为空",
                    "empty database");
        }
        if (IndexPoolManager.getInstance().removePalm(token)) {
            unifiedMsg = new UnifiedMsg<>(0, "删除成功",
                    "Deleted successfully");
        } else {
            // -1 covers every false result from the pool, including a token that is not stored.
            unifiedMsg = new UnifiedMsg<>(-1, "删除失败",
                    "Delete failed");
        }
        return unifiedMsg;
    }

    /**
     * 查询 掌静脉数据
     *
     * @param token 用户自定义ID 长度需在 1 到 127 之间
     * @return 模板数据
     */
    public UnifiedMsg<byte[]> queryPalm(String token) {
        if (!isCachePoolInit) {
            return new UnifiedMsg<>(-4020, "缓存池未初始化",
                    "Cache pool not initialized");
        }
        // The empty-library check comes before token validation, so an invalid token on an empty
        // library returns -4023 rather than -4008.
        if (getPalmsCount() == 0) {
            return new UnifiedMsg<>(-4023, "底库数据为空",
                    "empty database");
        }
        if (token == null || token.isEmpty() || token.length() >= 128) {
            return new UnifiedMsg<>(-4008, "输入token长度非法",
                    "Illegal token length");
        }
        byte[] data = IndexPoolManager.getInstance().queryPalmData(token);
        UnifiedMsg<byte[]> unifiedMsg;
        // A token the pool does not know returns -4022.
        if (data == null) {
            unifiedMsg = new UnifiedMsg<>(-4022,
                    "查询无此Token索引",
                    "Query does not have this Token index");
        } else {
            unifiedMsg = new UnifiedMsg<>(0);
            unifiedMsg.setData(data);
        }
        return unifiedMsg;
    }

    /**
     * 查询当前所有 token
     */
    public UnifiedMsg<String[]> queryPalmTokens() {
        if (!isCachePoolInit) {
            return new UnifiedMsg<>(-4020, "缓存池未初始化",
                    "Cache pool not initialized");
        }
        // An empty library returns -4023 instead of success with an empty array.
        if (getPalmsCount() == 0) {
            return new UnifiedMsg<>(-4023, "底库数据为空",
                    "empty database");
        }
        UnifiedMsg<String[]> unifiedMsg = new UnifiedMsg<>(0);
        unifiedMsg.setData(IndexPoolManager.getInstance().queryPalmIds());
        return unifiedMsg;
    }

    /**
     * 清除所有数据
     */
    public UnifiedMsg<Void> clearCachePool() {
        if (!isCachePoolInit) {
            return new UnifiedMsg<>(-4020, "缓存池未初始化",
                    "Cache pool not initialized");
        }
        // The pool is emptied but stays initialized, so inserts work right away without a new
        // initCachePool.
        IndexPoolManager.getInstance().cleanPalm();
        return new UnifiedMsg<>(0);
    }

    /**
     * @return 当前库内掌静脉数量
     */
    public int getPalmsCount() {
        // Not gated on isCachePoolInit; the count comes straight from the pool manager.
        return IndexPoolManager.getInstance().getTotalCount();
    }

    /**
     * 获取SDK版本名称
     */
    public static String getSDKVersion() {
        return VERSION_NAME;
    }

    private long lastFrameTime;

    /**
     * Created in the constructor alongside the other collaborators; initService and
     * terminateService manage it together with the traditional service.
     */
    protected SDPVServiceAIAPI mSDPVServiceAIAPI;

    /**
     * Calls made through the returned collaborators bypass the flags this class keeps.
     */
    public SDPVServiceAIAPI getAIServiceAPI() {
        return mSDPVServiceAIAPI;
    }

    public PVM310PalmRecognition getDeepDetect() {
        return detect;
    }

    public SDPVDeviceAPI getDevice() {
        return mSDPVDeviceAPI;
    }

    public SDPVServiceAPI getService() {
        return mSDPVServiceAPI;
    }

    public boolean hasCacheInit() {
        // Stays true once set, since nothing in this class clears it.
        return isCachePoolInit;
    }

    public boolean isDeviceConnect() {
        return isDeviceConnect;
    }

    public void setTraceLister(TraceListener traceLister) {
        // Passing null stops stability callbacks, but traceImage still runs the checks and resets
        // its count.
        mTraceListener = traceLister;
    }

}
