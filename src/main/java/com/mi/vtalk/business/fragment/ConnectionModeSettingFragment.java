/*
 * Lets the user switch the MiLink connection into manual mode and enter the server as "ip:port".
 * The switch updates MiLinkClientAdapter at once and shows or hides the address area. The OK
 * button validates the text and, if it is valid, hands the address to MiLinkClientAdapter and
 * closes the screen. The chosen mode and the last entered text are kept in static fields, so
 * reopening the screen in the same process restores them.
 */
package com.mi.vtalk.business.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.milink.sdk.util.CommonUtils;
import com.mi.vtalk.R;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.view.SwitchButton;
import com.mi.vtalk.business.view.VoipTitleBar;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MiLinkClientAdapter;

public class ConnectionModeSettingFragment extends VoipBaseFragment{
	private static final String TAG = ConnectionModeSettingFragment.class.getName();

	private SwitchButton mSwitchBtnEnableManual;
	private EditText mEditIp;
	private View mBtnIpOK;
	private ViewGroup mEditIpArea;
	private VoipTitleBar titleBar;

    /**
     * Static, so the value outlives this fragment but not the process; it mirrors what this screen
     * last sent to MiLinkClientAdapter.
     */
    private static boolean IsManual = false;
	/**
	 * Keeps whatever text was last submitted, valid or not, because it is assigned before
	 * validation.
	 */
	private static String mIpAndPort;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    	View contentView = null;
        // With no container there is nowhere to attach the view, so none is created.
        if(container == null){
            return null;
        }

        contentView = inflater.inflate(R.layout.pref_connection_mode_setting, container, false);
        
        configView(contentView);

        return contentView;
    }
    
	private void configView(View v) {
		titleBar = (VoipTitleBar) v.findViewById(R.id.title_bar);
		titleBar.setTitle(R.string.connection_mode_setting_title);
		titleBar.setBackBtnOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentNaviUtils.popFragmentFromStack(getActivity());
				titleBar.setEnableBackButton(false);
				hideSoftKeyboard();
			}
		});
		
        mSwitchBtnEnableManual = (SwitchButton)v.findViewById(R.id.cbEnableManual);
        // Set before the listener is attached, so restoring the saved state does not call
        // enableConnectModeManual again.
        mSwitchBtnEnableManual.setChecked(IsManual);
        
        mEditIpArea = (ViewGroup)v.findViewById(R.id.edit_ip_area);
        mEditIp = (EditText)v.findViewById(R.id.edit_ip);
        mBtnIpOK = (TextView)v.findViewById(R.id.edit_ip_ok_btn);

        mEditIp.setText(mIpAndPort);

        // Matches the address area's visibility to the restored flag.
        showmEditIpArea();

        mSwitchBtnEnableManual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
            		CompoundButton buttonView, boolean isChecked) {
                IsManual = isChecked;
                showmEditIpArea();
                MiLinkClientAdapter.getsInstance().enableConnectModeManual(isChecked);
            }
        });
        
        mBtnIpOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIpAndPort = mEditIp.getText().toString();
                String con[] = mIpAndPort.split(":");
                VoipLog.v(TAG, "manual ip:" + mIpAndPort);
                if(con.length != 2) {
                	ToastUtils.showCustomToast(getActivity(),
    						getResources().getString(R.string.invaild_custom_ip_port));
                	return;
                }else{
                	int port = 0;
                	try {
                		port = Integer.parseInt(con[1]);
                	} catch (NumberFormatException e) {
                		ToastUtils.showCustomToast(getActivity(),
        						getResources().getString(R.string.invaild_custom_ip_port));
                    	return;
                	}
		        	// Parsing only proves the port is an integer; CommonUtils decides whether the
		        	// address text and port number are acceptable.
		        	if(CommonUtils.isLegalIp(con[0]) && CommonUtils.isLegalPort(port))
		        	{
		        		// Parsing con[1] again yields the same value already held in port.
		        		MiLinkClientAdapter.getsInstance().setIpAndPortInManualMode(con[0] , Integer.parseInt(con[1]));
		        		ToastUtils.showCustomToast(getActivity(), getResources().getString(
		    					R.string.use_custom_ip_port, con[0] + ":" + con[1]));
		        		// The screen closes only after a valid address has been applied.
		        		FragmentNaviUtils.popFragmentFromStack(getActivity());
		        		hideSoftKeyboard();
					}
		        	else{
		        		ToastUtils.showCustomToast(getActivity(),
        						getResources().getString(R.string.invaild_custom_ip_port));
		        	}
                }
            }
        });
	}
    
    void showmEditIpArea(){
        if (IsManual) {
            mEditIpArea.setVisibility(View.VISIBLE);
        } else {
            mEditIpArea.setVisibility(View.GONE);
        }
    }

}
