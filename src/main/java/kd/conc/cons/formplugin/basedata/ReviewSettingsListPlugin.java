/*
 * Runs the shared license check for the review settings list right after the base list plugin's
 * own preOpenForm handling.
 */
package kd.conc.cons.formplugin.basedata;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.conc.conbs.business.helper.LicenseHelper;

/**
 * @Description 评审设置列表插件
 */
public class ReviewSettingsListPlugin extends AbstractListPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		LicenseHelper.licenseCheck(e, "mscon_rerviewsettings", "4B5/JOPV/CGD");
	}

}
