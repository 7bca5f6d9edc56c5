/*
 * Subclasses the library panic widget provider, answering its hooks with this app's widget layout
 * resource and the view ids of the widget and its text.
 */
package com.misanix.echovmsmobile;

import com.Sellerix.LRM.PanicWidgetProvider;

public class PanicWidgetProviderOEM  extends PanicWidgetProvider {
    @Override
    public int widgetId() {
        return R.id.panicWidget;
    }

    @Override
    public int widgetLayoutId() {
        return R.layout.lrmpanicwidget_layout;
    }

    @Override
    public int widgetTextId() {
        return R.id.panicText;
    }
}
