/*
 * Turns a layout resource id and its inflated root view into the matching binding object for the
 * three layouts the app binds. It also turns a root tag string back into a layout id. Each layout
 * id is first reduced to a small local number through a static table. That number picks a switch
 * branch, which checks the root view's tag before constructing the binding. One further mapper
 * from the base adapters library is returned as the only dependency.
 */
package app.calbelio;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;

import app.le.calbelio.databinding.ContentPermissionsBinding;
import app.le.calbelio.databinding.ActivityPermissionsBinding;
import app.le.calbelio.databinding.LayoutMainBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the generated binding for each data binding layout of the app.
 */
public class AppDataBinderMapper extends DataBinderMapper {
    /**
     * Keys are layout resource ids and values are local numbers 1 to 3. SparseIntArray.get returns
     * 0 for a missing key, so 0 means the layout is not one of these.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(3);

    static {
        layoutIds.put(R.layout.activity_permissions, 1);
        layoutIds.put(R.layout.content_permissions, 2);
        layoutIds.put(R.layout.layout_main, 3);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        int localizedLayoutId = layoutIds.get(layoutId);
        // A layout id absent from the table yields 0 and falls through to return null rather than
        // throwing.
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if (tag == null) {
                // A known layout whose root carries no tag cannot be matched, so this throws
                // instead of returning null.
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case 1: {
                    // Tag and layout id must agree: a view tagged for another layout, passed with
                    // this layout id, throws below.
                    if ("layout/activity_permissions_0".equals(tag)) {
                        return new ActivityPermissionsBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_permissions is invalid. Received: " + tag);
                }
                case 2: {
                    if ("layout/content_permissions_0".equals(tag)) {
                        return new ContentPermissionsBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for content_permissions is invalid. Received: " + tag);
                }
                case 3: {
                    if ("layout/layout_main_0".equals(tag)) {
                        return new LayoutMainBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for layout_main is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // A null or empty array returns null before any lookup.
        if (views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // The switch has no cases, so a known layout with a tagged first view still reaches
            // return null. An untagged first view throws above.
            switch (localizedLayoutId) {
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        // The inverse of the tag checks above: an unknown tag returns 0, just as a null one does.
        switch (tag) {
            case "layout/activity_permissions_0":
                return R.layout.activity_permissions;
            case "layout/content_permissions_0":
                return R.layout.content_permissions;
            case "layout/layout_main_0":
                return R.layout.layout_main;
        }
        return 0;
    }

    /**
     * The layouts declare no variables, so only the id 0 ("_all") is known.
     */
    @Override
    public String convertBrIdToString(int localId) {
        return localId == 0 ? "_all" : null;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        // A new list and mapper are built on every call.
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
