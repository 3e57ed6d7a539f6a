package androidx.databinding;

import app.calbelio.AppDataBinderMapper;

/**
 * The mapper that DataBindingUtil looks up by name; it hands the app's layouts to
 * AppDataBinderMapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new AppDataBinderMapper());
    }
}
