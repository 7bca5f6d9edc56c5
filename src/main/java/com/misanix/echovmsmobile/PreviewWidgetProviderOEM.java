/*
 * Subclasses the library preview widget provider, answering each hook with one of this app's
 * generated R constants: the widget layout, the view ids for the widget and its error, image,
 * slot, title and time views, and the not-ready icon drawable. Renaming any of these in XML means
 * updating the matching return here.
 */
package com.misanix.echovmsmobile;

import com.Sellerix.LRM.PreviewWidgetProvider;

public class PreviewWidgetProviderOEM extends PreviewWidgetProvider {
    @Override
    public int widgetId () {
        return R.id.previewWidget;
    }

    @Override
    public int widgetLayoutId () {
        return R.layout.lrmpreviewwidget_layout;
    }

    @Override
    public int widgetErrorId () {
        return R.id.previewError;
    }

    @Override
    public int widgetImageId () {
        return R.id.previewImage;
    }

    @Override
    public int widgetSlotId () {
        return R.id.previewId;
    }

    @Override
    public int widgetTitleId () {
        return R.id.previewTitle;
    }

    @Override
    public int widgetTimeId () {
        return R.id.previewTime;
    }

    @Override
    public int notReadyIconId () {
        return R.drawable.preview_widget_not_ready_icon;
    }
}
