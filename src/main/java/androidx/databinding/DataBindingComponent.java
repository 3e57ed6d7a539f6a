package androidx.databinding;

/**
 * Holds the binding adapters of a layout; the app's layouts use none, so it declares nothing.
 */
public interface DataBindingComponent {
}
