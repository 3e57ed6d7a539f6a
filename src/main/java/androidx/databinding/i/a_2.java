package androidx.databinding.i;

/**
 * Ids used by the data binding library.
 */
public final class a_2 {
    /**
     * Compile-time constant, so code that reads it copies the value in when compiled.
     */
    @SuppressWarnings("unused")
    public static final int dataBinding = 2131361922;
}
