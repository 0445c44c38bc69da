// Stand-in for the host's TabHost: Robolectric's own TabHost shadows keep tabs out of the TabWidget,
// so these shadows, named in robolectric.properties, have no methods of their own and let Android's
// TabHost and TabSpec run as on a phone.
package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
