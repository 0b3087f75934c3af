package com.lorsalix.myreader.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.Config;
import com.lorsalix.myreader.Driver.JNIHttpDriver;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.Service.CommonService;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the update server (Config.updateUrl) for the newest version. Its reply is text lines:
 * version code, version name, download url, release notes. A newer version sets
 * "UI.SelfUpdate.ExistNewVersion" and is offered in a dialog on the current activity.
 */
public class UpdateChecker {
    public interface ActivityProvider {
        Activity getActivity();
    }

    public void checkUpdate(final ActivityProvider provider, final boolean showResult) {
        new NamedThread("UpdateChecker") {
            @Override
            public void run() {
                String[] lines;
                int code;
                try (Response r = JNIHttpDriver.GetHttpClient().newCall(new Request.Builder().url(Config.updateUrl).build()).execute()) {
                    if (!r.isSuccessful())
                        throw new java.io.IOException("HTTP " + r.code());
                    lines = r.body().string().split("\n", 4);
                    code = Integer.parseInt(lines[0].trim());
                } catch (Exception e) {
                    if (showResult)
                        AppUtils.showToast(R.string.toast_update_failed);
                    return;
                }
                if (code <= AppUtils.versionCode) {
                    if (showResult)
                        AppUtils.showToast(R.string.toast_no_update);
                    return;
                }
                AppSettings.getInstance().setBoolean("UI.SelfUpdate.ExistNewVersion", true);
                final String name = lines.length > 1 ? lines[1] : "";
                final String url = lines.length > 2 ? lines[2].trim() : "";
                final String notes = lines.length > 3 ? lines[3] : "";
                CommonService.postAction(new AppUtils.UiTask() {
                    @Override
                    public void execute() {
                        final Activity act = provider.getActivity();
                        if (act == null || act.isFinishing())
                            return;
                        new AlertDialog.Builder(act)
                                .setTitle(act.getString(R.string.label_new_version, name))
                                .setMessage(notes)
                                .setPositiveButton(R.string.btn_update, (d, w) ->
                                        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                                .setNegativeButton(R.string.btn_cancel, null)
                                .show();
                    }
                });
            }
        }.start();
    }
}
