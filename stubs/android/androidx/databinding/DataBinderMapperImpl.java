// Stands in for the androidx.databinding.DataBinderMapperImpl that the data-binding compiler
// generates: DataBindingUtil loads it by name; it joins the app's hand-written
// LayoutDataBinderMapper (which brings in the base adapters' mapper).
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.prilavik.one.LayoutDataBinderMapper());
    }
}
