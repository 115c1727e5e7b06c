/*
 * Plain holder of five boolean flags with getters and setters and no other logic; every flag
 * starts false until set.
 */
package app.scale.bean;

/**
 * 描述： 体脂称的协议特征
 */
public class FeatureFlags {
    /**
     * The fields are public, so the accessors and direct field access read and write the same
     * values.
     */
    public boolean alpha;
    public boolean beta;
    public boolean gamma;
    public boolean delta;
    public boolean epsilon;

    public boolean getEpsilon() {
        return epsilon;
    }

    public boolean getGamma() {
        return gamma;
    }

    public boolean getDelta() {
        return delta;
    }

    public boolean getBeta() {
        return beta;
    }

    public boolean getAlpha() {
        return alpha;
    }

    public void setEpsilon(boolean epsilon) {
        this.epsilon = epsilon;
    }

    public void setGamma(boolean gamma) {
        this.gamma = gamma;
    }

    public void setDelta(boolean delta) {
        this.delta = delta;
    }

    public void setBeta(boolean beta) {
        this.beta = beta;
    }

    public void setAlpha(boolean alpha) {
        this.alpha = alpha;
    }
}
