/*
 * Host stand-in (Robolectric only, never part of the app): the home screen's widget host.
 * Robolectric's AppWidgetManager redraws widgets only when updated by id; Android also takes the
 * provider's ComponentName (FourWhiteWidget.updateWidget does), meaning every widget of that
 * provider.
 */
package host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class AppWidgetShadow extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
