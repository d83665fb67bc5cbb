// Stand-in for the data binding runtime: the component handed to bindings (this app binds no adapters through it).
package androidx.databinding;

public interface DataBindingComponent {
}
