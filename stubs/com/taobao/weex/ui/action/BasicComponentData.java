// Stand-in for the uni-app host (Weex): what the page says of one component.
package com.taobao.weex.ui.action;

public class BasicComponentData {
    public final String mRef;
    public final String mComponentType;

    public BasicComponentData(String ref, String componentType) {
        this.mRef = ref;
        this.mComponentType = componentType;
    }
}
