/*
 * Keeps one shared slot for the height and age picker: the eagerly built INSTANCE gives every
 * getInstance caller the same field, so the last setAlgorithm wins.
 */
package app.sdk.scale.algorithm;

/**
 * Holds the {@link ScaleAlgorithm} an application installs; null until one is set, and the
 * managers then use {@link DefaultAlgorithm}.
 */
public class AlgorithmFactory {
    private static final AlgorithmFactory INSTANCE = new AlgorithmFactory();

    private ScaleAlgorithm algorithm;

    public static AlgorithmFactory getInstance() {
        return INSTANCE;
    }

    public ScaleAlgorithm getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(ScaleAlgorithm algorithm) {
        this.algorithm = algorithm;
    }
}
