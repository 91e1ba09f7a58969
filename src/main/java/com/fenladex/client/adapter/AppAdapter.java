/*
 * Shows installed apps in a RecyclerView, one row per AppInfo with its name, package name, icon
 * and a switch, and tracks which package names are switched on. The selection is the Set the
 * caller passes in, and the adapter edits it in place, so the caller's set and
 * getSelectedPackages() are one object and see each toggle at once. onBindViewHolder reads the set
 * to set each switch, and the switch listener writes back to it.
 */
package com.fenladex.client.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenladex.client.R;
import com.fenladex.client.bean.AppInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> {
    private List<AppInfo> appList;
    /**
     * The constructor replaces this empty set with the caller's set, so after construction the
     * field holds the caller's object.
     */
    private Set<String> selectedPackages = new HashSet<>();
    private PackageManager packageManager;

    public AppAdapter(Context context, List<AppInfo> appList, Set<String> selectedPackages) {
        this.appList = appList;
        this.selectedPackages = selectedPackages;
        this.packageManager = context.getPackageManager();
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.package_item, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        AppInfo app = appList.get(position);
        holder.tvAppName.setText(app.getAppName());
        holder.tvPackageName.setText(app.getPackageName());

        // 设置应用图标
        try {
            // Looks the icon up by package name. If the package cannot be found, the default
            // icon replaces whatever this recycled holder showed before.
            Drawable icon = packageManager.getApplicationIcon(app.getPackageName());
            holder.appIcon.setImageDrawable(icon);
        } catch (PackageManager.NameNotFoundException e) {
            holder.appIcon.setImageDrawable(packageManager.getDefaultActivityIcon());
            e.printStackTrace();
        }

        // The listener is cleared before setChecked because a recycled holder still carries the
        // listener of the row it showed before; without this, setting the state would add or
        // remove that earlier row's package.
        holder.switchSave.setOnCheckedChangeListener(null);
        holder.switchSave.setChecked(selectedPackages.contains(app.getPackageName()));
        // The lambda captures this row's app, so a toggle adds or removes only that package name.
        holder.switchSave.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedPackages.add(app.getPackageName());
            } else {
                selectedPackages.remove(app.getPackageName());
            }
        });
    }

    @Override
    public int getItemCount() {
        return appList.size();
    }

    /**
     * Returns the field itself, which is the set given to the constructor, not a copy.
     */
    public Set<String> getSelectedPackages() {
        return selectedPackages;
    }

    /**
     * Holds the four child views of one package_item row, looked up once when the row is inflated.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {
        TextView tvPackageName,tvAppName;
        Switch switchSave;
        ImageView appIcon;

        public AppViewHolder(@NonNull View itemView) {
            super(itemView);
            tvAppName = itemView.findViewById(R.id.tv_app_name);
            tvPackageName = itemView.findViewById(R.id.tv_package_name);
            appIcon = itemView.findViewById(R.id.app_icon);
            switchSave = itemView.findViewById(R.id.switch_save);
        }
    }
}
