/*
 * Bottom panel that lists DLNA devices known to DlnaManager and hands the one tapped to a
 * DeviceSelectListener. createView fills the header from the current Wi-Fi name and the title and
 * clarity given to setTitleAndClarity, then loads a bundled help page and slides the panel up. If
 * the manager already knows devices it shows the grid; otherwise it shows a searching state with a
 * 3 second timeout. While open, the dialog is the manager's device discovery listener, so each
 * found device refreshes the grid on the UI thread. Closing cancels the timeout, unregisters the
 * listener, slides the panel down and removes the fragment when the slide ends.
 */
package com.kq.kanqiu.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.kq.kanqiu.R;
import com.kq.kanqiu.cyberlink.DlnaManager;
import com.kq.kanqiu.util.DensityUtil;
import com.kq.kanqiu.util.NetworkUtil;

import java.util.List;

import org.cybergarage.upnp.Device;

public class SearchDLNADialog extends BaseDialogFragment {
    DeviceSelectListener deviceSelectListener;
    View searchView, progressBar, backgroundView, scrollView;
    GridView deviceGrid;
    TextView searchText, wifiText, nameText, clarityText;
    WebView helpWebView;
    /**
     * Pending timeout posted on searchView, kept so it can be removed when a device arrives, the
     * search restarts or the dialog closes.
     */
    Runnable searchTimeoutTask;
    String title, clarity;
    /**
     * List shown by the grid, read by DeviceAdapter on each redraw and by the item click handler
     * by position; it stays null until setDevices runs.
     */
    List<Device> devices;

    public void setDeviceSelectListener(DeviceSelectListener deviceSelectListener) {
        this.deviceSelectListener = deviceSelectListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return createView();
    }

    public View createView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_search_dlna, null);
        backgroundView = view.findViewById(R.id.viewBg);
        scrollView = view.findViewById(R.id.scrollView);
        wifiText = view.findViewById(R.id.tvNowWifi);
        nameText = view.findViewById(R.id.tvName);
        clarityText = view.findViewById(R.id.tvClarity);
        searchView = view.findViewById(R.id.viewSearchView);
        deviceGrid = view.findViewById(R.id.gvDevice);
        progressBar = view.findViewById(R.id.progressBar);
        searchText = view.findViewById(R.id.tvSearchText);
        helpWebView = view.findViewById(R.id.wvHelp);

        wifiText.setText("当前WIFI:" + NetworkUtil.getWifiName(getActivity().getApplication()));
        // Uses the values stored by setTitleAndClarity if it ran before the view existed; a null
        // value becomes empty text.
        nameText.setText(title == null ? "" : title);
        clarityText.setText(clarity == null ? "" : clarity);
        helpWebView.loadUrl("file:///android_asset/dlna_help_web/index.html");
        deviceGrid.setAdapter(new DeviceAdapter());

        // The panel starts one screen height below its place and slides up over 200 ms while the
        // background fades in over the same time.
        Animation translateAnimation = new TranslateAnimation(0, 0, DensityUtil.getScreenHeight(getActivity()), 0);
        translateAnimation.setDuration(200L);
        Animation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(200L);
        scrollView.startAnimation(translateAnimation);
        backgroundView.startAnimation(alphaAnimation);

        bindListeners();
        // With no known devices, the search message and 3 s timeout are shown; otherwise the grid
        // shows the manager's list at once and no timeout is posted.
        if (DlnaManager.getInstance().getDevices().size() == 0) {
            setSearchState(1);
            startSearchTimeout();
        } else {
            setSearchState(0);
            setDevices(DlnaManager.getInstance().getDevices());
        }

        return view;
    }

    public void bindListeners() {
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateClose();
            }
        });

        // DlnaManager holds this single listener, and animateClose or onDestroyView clears it. The
        // work is posted to the UI thread because it touches views.
        DlnaManager.getInstance().setDeviceDiscoveryListener(new DlnaManager.DeviceDiscoveryListener() {
            @Override
            public void onDeviceFound(final Device device) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A device arriving stops the timeout, so the not-found state cannot
                        // replace the grid afterwards.
                        cancelSearchTimeout();
                        if (DlnaManager.getInstance().getDevices().size() != 0) {
                            setSearchState(0);
                        }
                        setDevices(DlnaManager.getInstance().getDevices());
                    }
                });
            }
        });

        deviceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(deviceSelectListener != null){
                    // getItem returns null, so the device is taken from the stored list by the
                    // clicked position; the dialog itself stays open.
                    deviceSelectListener.onDeviceSelected(devices.get(position));
                }
            }
        });
    }

    /**
     * Can be called before the view exists, in which case the values are only stored for
     * createView, or after, in which case the texts are updated at once.
     */
    public void setTitleAndClarity(String title, String clarity){
        this.title = title;
        this.clarity = clarity;
        if(nameText != null){
            nameText.setText(title == null ? "" : title);
        }
        if(clarityText != null){
            clarityText.setText(clarity == null ? "" : clarity);
        }
    }

    /**
     * state : 0/1/2 , devices found (search view hidden) / searching / search finished without result
     */
    public void setSearchState(int state) {
        // The view is shown first so that states 1 and 2 bring it back after state 0 hid it; any
        // other value leaves it shown with its text and progress bar unchanged.
        searchView.setVisibility(View.VISIBLE);
        if (state == 0) {
            searchView.setVisibility(View.GONE);
        } else if (state == 1) {
            progressBar.setVisibility(View.VISIBLE);
            searchText.setText("正在搜索可投屏设备");
        } else if (state == 2) {
            searchText.setText("未发现可投屏的设备");
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces any pending timeout so at most one is queued; if no device arrives within 3000 ms,
     * the search view switches to state 2.
     */
    public void startSearchTimeout() {
        if (searchTimeoutTask != null) {
            searchView.removeCallbacks(searchTimeoutTask);
        }
        searchView.postDelayed(searchTimeoutTask = new Runnable() {
            @Override
            public void run() {
                setSearchState(2);
            }
        }, 3000);
    }

    /**
     * Removing a task that has already run has no effect, so this can be called after the timeout
     * has fired.
     */
    public void cancelSearchTimeout() {
        if (searchTimeoutTask != null) {
            searchView.removeCallbacks(searchTimeoutTask);
        }
    }

    /**
     * Unregisters from DlnaManager before animating, so no device callback touches the views
     * during the 200 ms slide; only the slide carries dismissListener, so removal follows its end.
     */
    public void animateClose() {
        cancelSearchTimeout();
        DlnaManager.getInstance().setDeviceDiscoveryListener(null);
        Animation translateAnimation = new TranslateAnimation(0, 0, 0, DensityUtil.getScreenHeight(getActivity()));
        translateAnimation.setDuration(200L);
        translateAnimation.setAnimationListener(dismissListener);
        Animation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(200L);
        backgroundView.startAnimation(alphaAnimation);
        scrollView.startAnimation(translateAnimation);
    }

    @Override
    public void dismiss() {
        animateClose();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Also clears the listener when the view is destroyed without animateClose, so the manager
        // stops posting into views that are gone.
        DlnaManager.getInstance().setDeviceDiscoveryListener(null);
    }

    Animation.AnimationListener dismissListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // dismissAllowingStateLoss bypasses the overridden dismiss, so removal does not start
            // another close animation.
            dismissAllowingStateLoss();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Keeps the given list reference, not a copy, and redraws the grid from it.
     */
    public void setDevices(List<Device> devices) {
        this.devices = devices;
        if(deviceGrid.getAdapter() != null){
            ((BaseAdapter) deviceGrid.getAdapter()).notifyDataSetChanged();
        }
    }

    class DeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (devices == null) {
                return 0;
            } else {
                return devices.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_dialog_fragment_search_dlna, null);
            }
            View divingView = convertView.findViewById(R.id.viewDiving);
            TextView deviceNameText = convertView.findViewById(R.id.tvDeviceName);
            deviceNameText.setText(devices.get(position).getFriendlyName());
            // The divider view is hidden on the first row so lines appear only between devices; it
            // is reset on every bind because rows are recycled.
            divingView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }

    public interface DeviceSelectListener {
        public void onDeviceSelected(Device device);
    }
}
