/*
 * Pairs one set of parsed scale readings with the user they belong to and turns them into final
 * body figures. generateWithOption reads the user and the BleScaleData. For height mode 1 it only
 * derives BMI. Otherwise it runs an electrode-specific resistance adjustment through the
 * registered MeasureListener, subtracts clothes weight, then runs the data's metric setup, heart
 * index and BMI. The bean and its data are changed in place and returned.
 */
package app.scale.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.qingniu.scale.model.BleScaleData;

import common.log.Logger;
import app.scale.measure.MeasureListener;
import app.scale.measure.MeasureListenerRegistry;

import java.math.BigDecimal;

/**
 * 描述：数据解析后，得到的对象 -> 包含了解析得到的数据和与该数据对应的用户
 */
public class ScaleMeasuredBean implements Parcelable {
    public BleScaleData data;//直接解析体脂称得到的数据
    public UserInfo user;//所属用户
    /**
     * Value 0 together with method 7 marks a single-Bluetooth eight-electrode scale, and value 2
     * skips normal adjustment; getDataSource returns this same field.
     */
    public int scaleProtocolType;
    /**
     * Carried only through Parcels and setFlags here; toString leaves it out.
     */
    public int flags;

    public ScaleMeasuredBean() {
    }

    /**
     * Reads in writeToParcel's order; the class loaders let the Parcel rebuild the nested
     * Parcelable types.
     */
    public ScaleMeasuredBean(Parcel in) {
        this.data = in.readParcelable(BleScaleData.class.getClassLoader());
        this.user = in.readParcelable(UserInfo.class.getClassLoader());
        this.scaleProtocolType = in.readInt();
        this.flags = in.readInt();
    }

    public static final Creator<ScaleMeasuredBean> CREATOR = new Creator<ScaleMeasuredBean>() {
        @Override
        public ScaleMeasuredBean createFromParcel(Parcel in) {
            return new ScaleMeasuredBean(in);
        }

        @Override
        public ScaleMeasuredBean[] newArray(int size) {
            return new ScaleMeasuredBean[size];
        }
    };

    /**
     * bmi bmi的计算公式 体重 kg / 身高 m2
     *
     * @param height 单位 cm
     * @param weight 体重 kg
     * @return bmi 保留一位小数
     */
    public static double calcBmi(double height, double weight) {
        // Converts height from cm to m before squaring: 170 cm and 65 kg give 1.7² = 2.89, 65/2.89
        // ≈ 22.49, which rounds half-up to 22.5; height must be above 0, or the quotient is
        // Infinity, which BigDecimal cannot parse.
        double v = Math.pow(height / 100, 2);
        // Going through String.valueOf rounds the double's printed decimal form rather than its
        // exact binary value.
        BigDecimal b = new BigDecimal(String.valueOf(weight / v));
        return b.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 单蓝牙八电极称的阻抗调整
     *
     * @param bean 解析得到的数据
     */
    public final ScaleMeasuredBean adjustBleEight(ScaleMeasuredBean bean) {
        Logger.debug("ScaleMeasuredBean", "单蓝牙八电极调整之前:" + bean);
        MeasureListener listener = MeasureListenerRegistry.getInstance()
                .getListener();
        // Only beans that pass isBleEightElectrode reach the listener, with true marking the
        // single-Bluetooth case; with no listener registered the bean is returned unchanged.
        if (listener != null && bean.isBleEightElectrode()) {
            listener.adjustEightResistance(bean,true);
        }
        Logger.debug("ScaleMeasuredBean", "单蓝牙八电极调整之后:" + bean);

        return bean;
    }

    /**
     * 调整 普通阻抗
     *
     * @param bean 处理完成后的数据
     */
    public final ScaleMeasuredBean adjustNormal(ScaleMeasuredBean bean) {
        Logger.info("ScaleMeasuredBean", "调整之前:" + bean);
        MeasureListener listener = MeasureListenerRegistry.getInstance()
                .getListener();
        // Skips eight-electrode data and protocol type 2; every other reading goes to
        // adjustResistance when a listener exists.
        if (listener != null && !bean.getData()
                .isEightData() && bean.scaleProtocolType != 2) {
            Logger.info("ScaleMeasuredBean", "真正进行了调整");
            listener.adjustResistance(bean);
        }
        Logger.info("ScaleMeasuredBean", "调整之后:" + bean);
        return bean;
    }


    /**
     * 双模八电极 不含 单蓝牙八电极
     *
     * @param bean 处理完成后的数据
     */
    public final ScaleMeasuredBean adjustDualEight(ScaleMeasuredBean bean) {
        Logger.debug("ScaleMeasuredBean", "双模八电极调整之前:" + bean);
        MeasureListener listener = MeasureListenerRegistry.getInstance()
                .getListener();
        // Tests only isEightData, so single-Bluetooth scales must be excluded before this call, as
        // generateWithOption does.
        if (listener != null && bean.getData()
                .isEightData()) {
            listener.adjustEightResistance(bean, false);
        }
        Logger.debug("ScaleMeasuredBean", "双模八电极调整之后:" + bean);
        return bean;
    }


    /**
     * 生成测量数据，不调整双模八电极
     *
     * @return 传入的ScaleMeasuredBean以及各个成员的字段
     */
    public ScaleMeasuredBean generate() {
        // Passes false, so dual-mode eight-electrode data is left unadjusted.
        return generateWithOption(false);
    }

    /**
     * 生成测量数据
     *
     * @param adjustDualEight 是否调整双模八电极
     * @return 传入的ScaleMeasuredBean以及各个成员的字段，没有用户信息时为 null
     */
    public ScaleMeasuredBean generateWithOption(Boolean adjustDualEight) {
        UserInfo user = getUser();
        // Without a user no figures can be computed, so this returns null instead of the bean;
        // callers must check for null.
        if (user == null) {
            Logger.info(
                    "生成测量数据时，没有设置用户信息");
            return null;
        }
        Logger.info(
                "生成测量数据时对应的用户 生日"+ user.getBirthday());
        Logger.info(
                "生成测量数据时对应的用户 身高"+ user.getHeight());
        Logger.info(
                "生成测量数据时对应的用户 性别"+ user.getGender());
        BleScaleData bleScaleData = getData();
        double height = bleScaleData.getHeight();
        // Height mode 1 with a positive height skips resistance adjustment and clothes subtraction
        // and only sets BMI; a resistance reading then switches the mode to 2.
        if (height > 0 && bleScaleData.getHeightMode() == 1) {
            //如果身高体脂数据模式为1，表明一体机的数据，则只需要在此基础体上计算BMI即可
            Logger.info(
                    "身高一体机模式");
            bleScaleData.setBmi(calcBmi(height, bleScaleData.getWeight()));
            if (bleScaleData.getResistance50() > 0) {
                //如果电阻有数据，表明，此时为身高体脂一体机，所以需要重新设置身高模式
                bleScaleData.setHeightMode(2);
            }
        } else {
            // The method code is read before any adjustment and is reused for the init calls
            // below.
            int method = bleScaleData.getMethod();
            Logger.info(
                    "算法: " + String.valueOf(method));
            if (getData().isEightData()) {
                //八电极需要进行阻抗调整
                if (isBleEightElectrode()) {
                    adjustBleEight(this);
                    Logger.info(
                            "单蓝牙八电极阻抗调整");
                } else if (adjustDualEight) {
                    adjustDualEight(this);
                    Logger.info(
                            "双模八电极阻抗调整");
                }

            } else {
                Logger.info(
                        "普通阻抗调整");
                adjustNormal(this);
            }
            // Reads data and user again from the bean after the listener calls, so a replacement
            // made through the bean's setters is picked up.
            bleScaleData = getData();
            UserInfo userInfo = getUser();
            double weight = bleScaleData.getWeight();
            weight = weight - userInfo.getClothesWeight();
            //衣物重超过体重的一半时，采用体重的一半
            if (userInfo.getClothesWeight() > bleScaleData.getWeight() / 2) {
                weight = bleScaleData.getWeight() / 2;
                Logger.info("ScaleMeasuredBean",
                        "generate--生成测量数据时的衣物重量大于体重的一半");
            }
            bleScaleData.setWeight(weight);
            // Single-Bluetooth eight-electrode data skips both setup calls; other readings use
            // initHeightScale when the reading carried a height, else init.
            if (!isBleEightElectrode()) {
                if (height > 0) {
                    Logger.info(
                            "身高>0 计算指标");
                    //当身高大于0 也就是没有使用一体机的时候调用相关计算
                    bleScaleData.initHeightScale(method, userInfo, height);
                } else {
                    Logger.info(
                            "身高=0 计算指标");
                    bleScaleData.init(method, userInfo);
                }
            }
            // The heart index uses the user's stored height and the clothes-adjusted weight, not
            // the height from the reading.
            if (bleScaleData.getHeartRate() > 0) {
                Logger.info(
                        "心率>0 计算指标");
                //如果有心率数据，则计算心脏指数
                bleScaleData.setHeartIndex(bleScaleData.calcHeartIndex(userInfo.getHeight(),
                        userInfo.getAge(),
                        userInfo.getGender(),
                        bleScaleData.getWeight(),
                        bleScaleData.getHeartRate()));
            }
            // Uses the height read before adjustment with the adjusted weight: 170 cm and 58 kg
            // give 58/2.89 ≈ 20.07, stored as 20.1.
            if (height > 0) {
                Logger.info(
                        "心率>0 调整bmi");
                //有身高数据时，计算bmi
                bleScaleData.setBmi(calcBmi(height, bleScaleData.getWeight()));
                if (bleScaleData.getResistance50() > 0) {
                    //如果电阻有数据，表明，此时为身高体脂一体机，所以需要重新设置身高模式
                    bleScaleData.setHeightMode(2);
                }
            }
        }
        Logger.info(
                "最终得到 " + String.valueOf(this));
        return this;
    }

    public BleScaleData getData() {
        return data;
    }

    public int getScaleProtocolType() {
        return scaleProtocolType;
    }

    public UserInfo getUser() {
        return user;
    }

    /**
     * 根据各种判别因素得到 当前是否为单蓝牙八电极秤
     */
    public boolean isBleEightElectrode() {
        // Needs data to be set, because getData() is dereferenced; protocol type 0 with method 7
        // marks the single-Bluetooth eight-electrode case.
        return scaleProtocolType == 0 && getData().getMethod() == 7;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setData(BleScaleData data) {
        this.data = data;
    }

    public void setScaleProtocolType(int scaleProtocolType) {
        this.scaleProtocolType = scaleProtocolType;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public int getDataSource() {
        return scaleProtocolType;
    }

    @Override
    public String toString() {
        return "ScaleMeasuredBean{" +
                "data=" + data +
                ", user=" + user +
                ", scaleProtocolType=" + scaleProtocolType +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order data, user, protocol type, flags must match the Parcel constructor.
        dest.writeParcelable(this.data, flags);
        dest.writeParcelable(this.user, flags);
        dest.writeInt(this.scaleProtocolType);
        dest.writeInt(this.flags);
    }
}
