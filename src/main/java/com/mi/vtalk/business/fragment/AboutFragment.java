/*
 * Builds the About screen: app name, a version line, and rows for the user agreement, privacy
 * policy, official website, FAQ and a hidden engine switch. Row heights and text sizes come from
 * FontSizeUtils and TextSizeUtils, read once when the fragment is constructed. Tapping a web row
 * puts the matching URL under "AboutUrlName" and adds AboutAllFragment over android.R.id.content.
 * The engine row opens a chooser dialog that changes the engine through EngineTypeUtils. After
 * that choice, and again in onResume, the engine label and the version line are rebuilt so they
 * follow the engine type currently stored there.
 */
package com.mi.vtalk.business.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.manager.VersionCheckManager;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.Constants;
import com.mi.vtalk.business.utils.FontSizeUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.view.VoipTitleBar;
import com.mi.vtalk.business.view.dialog.V6AlertDialog;
import com.mi.vtalk.engine.EngineTypeUtils;

public class AboutFragment extends BaseTabHostFragment implements View.OnClickListener {
   
    private VoipTitleBar mTitleBar;
    private RelativeLayout mPolicyBtn;
    private RelativeLayout mPrivacyBtn;
    private View mOfficialWebsiteBtn;
    private View mFAQBtn;
    private TextView mVersionTv;
    private TextView mAppNameTv;
    private View mCurrentEngine;
    private TextView mEengineType;
    /**
     * Static, so the tap count survives across instances of this fragment and is shared by all of
     * them.
     */
    private static int onClickCount=0;
    private View mCurrentEngineLine;
    private TextView privacyText;
    private TextView policyText;
    private TextView mOfficialWebsiteText;
    private TextView mFAQText;
    private TextView engineSelectedText;
    
    /**
     * Both sizes are computed once per instance, so a font-size change takes effect only in a
     * newly created fragment.
     */
    private float TEXT_SIZE_B1=FontSizeUtils.getSize( "font_size_level_1", "font_proposal_type_d1",
            TextSizeUtils.getFontSize());
    private float LIST_ITEM_HEIGHT_B1=FontSizeUtils.getSize( "list_height", "font_proposal_type_d1",
            TextSizeUtils.getFontSize());

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View v  = inflater.inflate(R.layout.about_fragment, container, false);
        
        // Consuming every touch on the root stops taps from reaching whatever lies under this
        // fragment in android.R.id.content.
        v.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mTitleBar = (VoipTitleBar) v.findViewById(R.id.v6_title_bar);
        mTitleBar.setTitle(R.string.about);
        mTitleBar.setBackBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                mTitleBar.setEnableBackButton(false);
            }
        });
        mVersionTv = (TextView) v.findViewById(R.id.v6_app_version);
        // Yields "<versionName>" in release builds and "<versionName>/<engineName>
        // <engineVersion>" in debug or daily builds; notifyEngineVersion repeats this exact
        // formatting.
        StringBuffer versionSB = new StringBuffer();
        versionSB.append(VersionCheckManager.getCurrentVersionName(VTalkApplication.getInstance().getApplicationContext()));
        if (Constants.isDebugBuild || Constants.isDailyBuild) {
            versionSB.append("/").append(EngineTypeUtils.getInstance().getEngineName()).append(" ").append(EngineTypeUtils.getInstance().getEngineVersion());
        }
        mVersionTv.setText(versionSB.toString());
        mPolicyBtn =(RelativeLayout)v.findViewById(R.id.policy);
        mPolicyBtn.setOnClickListener(this);
        // The cast requires each row's parent to be a LinearLayout; the same height override is
        // applied to all five rows below.
        LinearLayout.LayoutParams lp= (LinearLayout.LayoutParams) mPolicyBtn.getLayoutParams();
        lp.height= (int)LIST_ITEM_HEIGHT_B1;
        mPolicyBtn.setLayoutParams(lp);
        policyText=(TextView)v.findViewById(R.id.policy_text);
        policyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_B1);
        mPrivacyBtn =(RelativeLayout)v.findViewById(R.id.privacy);
        mPrivacyBtn.setOnClickListener(this);
        LinearLayout.LayoutParams lp1= (LinearLayout.LayoutParams) mPrivacyBtn.getLayoutParams();
        lp1.height= (int)LIST_ITEM_HEIGHT_B1;
        mPrivacyBtn.setLayoutParams(lp1);
        privacyText=(TextView)v.findViewById(R.id.privacy_text);
        privacyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_B1);

        mOfficialWebsiteBtn= v.findViewById(R.id.official_website);
        mOfficialWebsiteBtn.setOnClickListener(this);
        LinearLayout.LayoutParams lp2= (LinearLayout.LayoutParams) mOfficialWebsiteBtn.getLayoutParams();
        lp2.height= (int)LIST_ITEM_HEIGHT_B1;
        mOfficialWebsiteBtn.setLayoutParams(lp2);
        mOfficialWebsiteText=(TextView)v.findViewById(R.id.website_text);
        mOfficialWebsiteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_B1);

        mFAQBtn=v.findViewById(R.id.FAQ);
        mFAQBtn.setOnClickListener(this);
        LinearLayout.LayoutParams lp3= (LinearLayout.LayoutParams) mFAQBtn.getLayoutParams();
        lp3.height= (int)LIST_ITEM_HEIGHT_B1;
        mFAQBtn.setLayoutParams(lp3);
        mFAQText=(TextView)v.findViewById(R.id.FAQ_text);
        mFAQText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_B1);
        
        mCurrentEngine=v.findViewById(R.id.change_engine);
        mCurrentEngine.setOnClickListener(this);
        LinearLayout.LayoutParams lp4= (LinearLayout.LayoutParams) mCurrentEngine.getLayoutParams();
        lp4.height= (int)LIST_ITEM_HEIGHT_B1;
        mCurrentEngine.setLayoutParams(lp4);
        mCurrentEngineLine=v.findViewById(R.id.change_engine_line);
        mEengineType=(TextView)v.findViewById(R.id.engine_type_text);
        // Sets an initial label from the engine name; onResume replaces it with a string resource
        // picked from the stored engine type.
        mEengineType.setText(EngineTypeUtils.getInstance().getEngineName() + getString(R.string.text_engine));
        mEengineType.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_B1);
        engineSelectedText=(TextView)v.findViewById(R.id.engine_selected);
        engineSelectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_B1);
        mAppNameTv=(TextView)v.findViewById(R.id.v6_app_name);
        // debug builds: tapping the app name repeatedly reveals the engine switch
        mAppNameTv.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(Constants.isDebugBuild){
                    if(onClickCount<5){
                        onClickCount++;
                    }else{
                        onClickCount=0;
                        mCurrentEngine.setVisibility(View.VISIBLE);
                        mCurrentEngineLine.setVisibility(View.VISIBLE);
                    }
                }   
            }
        });
        // Version and app-name sizes follow the current font level; any other level keeps the
        // sizes from the layout.
        switch (TextSizeUtils.getFontSize()) {
            case TextSizeUtils.fontSizeBig:
                mVersionTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.font_size_normal_B1));
                mAppNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.font_size_bigger_B1));
                break;
            case TextSizeUtils.fontSizeMiddle:
                mVersionTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.font_size_big_B1));
                mAppNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.font_size_great_B1));
                break;
            case TextSizeUtils.fontSizeStandard:
                mVersionTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.font_size_bigger_B1));
                mAppNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.font_size_big_spec_B1));
                break;
            default:
                break;
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped so one click cannot add the same page twice.
        if (CommonUtils.isFastDoubleClick()) {
            return;
        }

        Bundle bundle = new Bundle();
        switch (v.getId()) {
        case R.id.policy:
            bundle.putString("AboutUrlName", "http://static.vendor.example/pages/duoliao/user_agreement.html");
            break;
        case R.id.privacy:
            bundle.putString("AboutUrlName", "http://static.vendor.example/pages/duoliao/privacy_policy.html");
            break;
        case R.id.official_website:
            bundle.putString("AboutUrlName", "http://call.vendor.example/m/index.html");
            break;
        case R.id.FAQ:
            bundle.putString("AboutUrlName", "http://call.vendor.example/qa/index.html");
            break;

        // This case leaves the bundle empty, so the check below opens no page and only logs.
        case R.id.change_engine:
            showChangeEngineTypeDialog();
            break;
        default:
            break;
        }

        // An empty bundle means no URL case matched, so navigation is skipped.
        if (!bundle.isEmpty()) {
            FragmentNaviUtils.addFragment(getActivity(), android.R.id.content, AboutAllFragment.class, bundle, true, true);
        } else {
            Log.d("AboutFragment", "bundle is empty and can not jump to another fragment");
        }
    }

    /**
     * Shows a list from R.array.engine_type; picking an item stores the engine, updates the label
     * and version line, and shows a confirming toast.
     */
    private void showChangeEngineTypeDialog(){
        final  V6AlertDialog.Builder builder=new  V6AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_engine_type);
        builder.setItems(R.array.engine_type, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                // Item 0 stores EngineType.VIDYO with the voice_agora label and item 1 stores
                // AGORA with the text_engine_vidyo label; onResume uses the same type-to-label
                // pairing.
                case 0:
                   
                    mEengineType.setText(R.string.voice_agora);
                    EngineTypeUtils.getInstance().setEngineType(EngineTypeUtils.EngineType.VIDYO,0);
                    notifyEngineVersion();
                    ToastUtils.showToast(getActivity(), getString(R.string.select_engine_prompt)+getString(R.string.voice_agora));
                    break;
                case 1:
                    mEengineType.setText(R.string.text_engine_vidyo);
                    EngineTypeUtils.getInstance().setEngineType(EngineTypeUtils.EngineType.AGORA,0);
                    notifyEngineVersion();
                    ToastUtils.showToast(getActivity(), getString(R.string.select_engine_prompt)+getString(R.string.text_engine_vidyo));
                    break;
                default:
                    break;
                }
                
            }
        });
        builder.show();
    }
    
    /**
     * Rebuilds the version line in the same format as createView so it shows the engine now stored
     * in EngineTypeUtils.
     */
    private void notifyEngineVersion(){
        StringBuffer versionSB = new StringBuffer();
        versionSB.append(VersionCheckManager.getCurrentVersionName(VTalkApplication.getInstance().getApplicationContext()));
        if (Constants.isDebugBuild || Constants.isDailyBuild) {
            versionSB.append("/").append(EngineTypeUtils.getInstance().getEngineName()).append(" ").append(EngineTypeUtils.getInstance().getEngineVersion());
        }
        mVersionTv.setText(versionSB.toString());
    }
    @Override
    public void onResume() {
        super.onResume();
        // The views are assigned only in createView; this guard returns early when mEengineType
        // has not been set yet.
        if(null==mEengineType){
            return;
        }
        // AGORA maps to text_engine_vidyo and every other stored type to voice_agora, the same
        // pairing the chooser dialog uses.
        if(EngineTypeUtils.EngineType.AGORA.getEngineType().equals(EngineTypeUtils.getInstance().getEngineType())){
           
            mEengineType.setText(R.string.text_engine_vidyo);
        }else{
           
            mEengineType.setText(R.string.voice_agora);
        }
        notifyEngineVersion();
    }
}
