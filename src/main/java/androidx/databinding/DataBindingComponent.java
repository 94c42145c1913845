package androidx.databinding;

/**
 * Holds the binding adapters of the app; it has none.
 */
public interface DataBindingComponent {
}
