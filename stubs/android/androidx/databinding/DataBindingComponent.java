// Stands in for the androidx.databinding.DataBindingComponent interface that the data-binding
// compiler generates for an app; this app declares no binding adapters that need an instance.
package androidx.databinding;

public interface DataBindingComponent {
}
