/*
 * Shows the signed-in buyer's profile and lets each field be edited: avatar, name, contact and
 * gender are changed here, while address, region, password and verification open other screens.
 * Edits change the shared `user` object and are sent with BuyerApi calls on the app executor. On
 * success the screen calls scheduleLoad(0). onLoadTimeout redraws every field from UserSession, so
 * the text views are rewritten from the session user, not from what was typed. Picked images and
 * edited text come back through onActivityResult, keyed by request codes 205, 201 and 202. WeChat
 * binding is a two-step flow: an auth callback, then a bind request.
 */
package com.dramerix.manywine.ui;

import image.compress.lib.CompressListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.common.PhotoPicker;
import com.dramerix.manywine.data.StoragePaths;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.model.BuyerReq;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.model.User;
import com.dramerix.manywine.ui.image.ActivityPhotoGroup;
import com.dramerix.manywine.util.LogUtil;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.RoundImageView;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.util.Map;

public class ActivityAccountDetail extends BaseActivity implements View.OnClickListener {


    /**
     * The text views double as the edit buffer: saveUserInfo reads name, gender and contact back
     * from them when building the update.
     */
    private RoundImageView avatarView;
    private TextView nameTv;
    private TextView accountTv;
    private TextView genderTv;
    private TextView contactTv;
    private TextView addressTv;
    private TextView wechatTv;
    private TextView authStatusTv;

    /**
     * Set on every showUserInfo call from UserSession, then changed in place by the save, gender,
     * avatar and bind flows.
     */
    private User user;

    /**
     * True only when the last edited value differs from what was shown; saveUserInfo sends nothing
     * while it is false.
     */
    private boolean infoChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_account_detail);

        super.onCreate(savedInstanceState);

        avatarView=findViewById(R.id.avatar);
        nameTv=findViewById(R.id.name_tv);
        accountTv=findViewById(R.id.account_tv);
        genderTv=findViewById(R.id.gender_tv);
        contactTv=findViewById(R.id.contact_tv);
        addressTv=findViewById(R.id.address_tv);
        wechatTv=findViewById(R.id.wechat_tv);
        authStatusTv=findViewById(R.id.auth_status_tv);

        findViewById(R.id.avatar_ly).setOnClickListener(this);
        findViewById(R.id.name_ly).setOnClickListener(this);
        findViewById(R.id.gender_ly).setOnClickListener(this);
        findViewById(R.id.contact_ly).setOnClickListener(this);
        findViewById(R.id.region_ly).setOnClickListener(this);
        findViewById(R.id.modify_pwd_ly).setOnClickListener(this);
        findViewById(R.id.address_ly).setOnClickListener(this);
        findViewById(R.id.wechat_ly).setOnClickListener(this);
        findViewById(R.id.identification_ly).setOnClickListener(this);


        // Bind/unbind is driven by the text view's own click id, wechat_tv; a click on the
        // wechat_ly row reaches the default branch of onClick and does nothing.
        wechatTv.setOnClickListener(this);

        showUserInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after the address, license, password and
        // verification screens, so changes made there are picked up.
        refreshAccount();
    }

    private void refreshAccount(){
        if(!NetworkUtil.isNetworkAvailable()){
            Toast.makeText(this,"网络异常",Toast.LENGTH_SHORT).show();
            return;
        }
            ManyWineApp.getInstance().executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Only a success code leads to scheduleLoad; on failure or no network the
                    // screen keeps showing the session user it already has.
                    ReqResult reqResult =  BuyerApi.getInstance().getUserDetail();
                    if("0".equals(reqResult.code))
                        scheduleLoad(0);
                }
            });
    }

    /**
     * Fills every view from the session user and encodes the WeChat state in the text view's
     * selected flag, which onClick reads to choose bind or unbind.
     */
    private void showUserInfo(){

        user= UserSession.getUser();

        ImageLoader.getInstance().displayImage(user.avatar,avatarView);

        nameTv.setText(user.name);
        accountTv.setText(user.phone);
        genderTv.setText(user.getGenderDesc());
        contactTv.setText(user.contact);
        addressTv.setText(user.defaultPreAddress+user.defaultAddressDetail);

        authStatusTv.setText(user.getBuyerStatusDesc());

        // Any status other than 1 marks the auth label as selected, which gives it the highlighted
        // look for unverified states.
        if(user.buyerStatus != 1){
            authStatusTv.setSelected(true);
        }else{
            authStatusTv.setSelected(false);
        }

        // Selected means "not bound", so a click starts authorization. Not selected means an open
        // id exists, so a click offers to unbind.
        if(!StringUtil.isBlank(user.wxOpenId)){
            wechatTv.setText("解绑");
            wechatTv.setSelected(false);
        }else{
            wechatTv.setText("绑定");
            wechatTv.setSelected(true);
        }
    }

    /**
     * A blank path does nothing. Otherwise the image is compressed into the app image directory
     * with a size limit of 100 before the compressed file is uploaded.
     */
    private void uploadAvatar(String file){
        if(!StringUtil.isBlank(file)){
            sendLoadingMessage(true,"",false);
            // compress the picked image, then upload it as the new avatar
            image.compress.lib.ImageCompressor.with(this).load(file).setSizeLimit(100).setTargetDir(StoragePaths.getImageDir()).setListener(new CompressListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(final File file) {

                    // The spinner is hidden and shown again at once, so one indicator stays up
                    // across the handoff from compression to the upload thread.
                    sendLoadingMessage(false,"",false);
                    sendLoadingMessage(true,"",false);

                    ManyWineApp.getInstance().executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            ReqResult reqResult =  BuyerApi.getInstance().uploadAvatar(file);
                            if("0".equals(reqResult.code)){
                                // The server returns the stored avatar reference in data. It is
                                // written to both the session user and the local `user`, then the
                                // whole record is sent through modifyUser before the reload.
                                String avatar=reqResult.data;
                                UserSession.getUser().avatar= avatar;
                                user.avatar=avatar;
                                BuyerApi.getInstance().modifyUser(user);
                                scheduleLoad(0);
                            }else{
                                sendToast(reqResult.message);
                            }
                            sendLoadingMessage(false,"",false);
                        }
                    });
                }

                @Override
                public void onError(Throwable e) {
                    Toast.makeText(ActivityAccountDetail.this,"Compress failed...",Toast.LENGTH_SHORT).show();
                    sendLoadingMessage(false,"",false);
                }
            }).start();
        }
    }

    /**
     * Everything, including super, is skipped unless the result is RESULT_OK, so a cancelled
     * picker or editor leaves the views untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 205) {
                // Code 205 comes from openAvatarPicker. It relies on the picker having put at
                // least one path into PhotoPicker.selectedPhotos.
                uploadAvatar(PhotoPicker.selectedPhotos.get(0));
            } else {
                String newInfo;
                switch (requestCode) {
                    case 201:
                        newInfo= data.getStringExtra("edited_result");
                        if (StringUtil.isBlank(newInfo)) {
                            Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // The new value is compared with the view before overwriting it. If "Wang"
                        // is edited back to "Wang", infoChanged is false and saveUserInfo sends
                        // nothing.
                        infoChanged=!newInfo.equals(nameTv.getText().toString());
                        nameTv.setText(newInfo);
                        saveUserInfo();
                        break;
                    case 202:
                        newInfo= data.getStringExtra("edited_result");
                        if (StringUtil.isBlank(newInfo)) {
                            Toast.makeText(this, "联系方式不能为空", Toast.LENGTH_SHORT).show();
                            break;
                        }else{
                            // Spaces are stripped before the comparison, so an entry that differs
                            // from the shown contact only by spacing does not count as a change.
                            newInfo= StringUtil.removeSpaces(newInfo);
                        }
                        infoChanged = !newInfo.equals(contactTv.getText().toString());
                        contactTv.setText(newInfo);
                        saveUserInfo();
                        break;
                    default:

                        break;
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * With no network the whole activity closes rather than just skipping the save. The views
     * already show the new text, and showUserInfo is not called on that path.
     */
    private void saveUserInfo(){
        if (!NetworkUtil.isNetworkAvailable()) {
            LogUtil.logDebug("PageAccountSetting", "current net is not available");
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (infoChanged) {
            sendLoadingMessage(true, "", true);
            ManyWineApp.getInstance().executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Name, realname and contact are snapshotted so they can be restored if the
                    // server rejects the update. Gender is not snapshotted here because its own
                    // dialog saves it.
                    String oldName = user.name, oldRealname = user.realname, oldContact = user.contact;

                    // The single name field feeds both name and realname.
                    user.name = nameTv.getText().toString();
                    user.realname=nameTv.getText().toString();

                    // Gender is parsed back from the label. Text other than the two known labels
                    // leaves user.gender unchanged.
                    if("男".equals( genderTv.getText().toString())){
                        user.gender=1;
                    }else if("女".equals( genderTv.getText().toString())) {
                        user.gender = 2;
                    }

                    user.contact=contactTv.getText().toString();

                    ReqResult reqResult = BuyerApi.getInstance().modifyUser(user);
                    if("0".equals(reqResult.code)){
                        scheduleLoad(0);
                    }else{
                        user.name = oldName;
                        user.realname = oldRealname;
                        user.contact = oldContact;
                        sendToast(reqResult.message);
                        // Both branches ask for a reload, so after a rejection the views go back
                        // to the restored session values.
                        scheduleLoad(0);
                    }
                    sendLoadingMessage(false, "", true);
                }
            });
        }
    }

    private void showGenderDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAccountDetail.this);
        String[] items = {"男", "女"};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Dialog index 0 maps to gender 1 and index 1 to gender 2, the same codes
                // saveUserInfo writes.
                int selectedItem=1;
                if (item == 0) {
                    selectedItem=1;
                } else {
                    selectedItem=2;
                }

                if (!NetworkUtil.isNetworkAvailable()) {
                    LogUtil.logDebug("PageBuyerMoreSetting", "current net is not available");
                    Toast.makeText(ActivityAccountDetail.this, "网络异常", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                // The choice is compared with the session user's gender. Picking the current value
                // returns early with no request.
                final int oldSelectedItem= UserSession.getUser().gender;
                if (oldSelectedItem == selectedItem) return;

                final int selectedGender = selectedItem;

                ManyWineApp.getInstance().executor.execute(new Runnable() {
                    public void run() {

                        user.gender=selectedGender;

                        ReqResult reqResult = BuyerApi.getInstance().modifyUser(user);

                        if ("0".equals(reqResult.code)) {
                            scheduleLoad(0);
                            return;
                        }else{
                            // On failure only gender is rolled back. There is no reload here, so
                            // the label keeps its earlier text.
                            user.gender=oldSelectedItem;
                            sendToast(reqResult.message);
                            return;
                        }
                    }
                });
            }
        });
        builder.show();
    }

    private void openAvatarPicker(){
        Intent avatarIntent=new Intent(this,ActivityPhotoGroup.class);
        // Request code 205 pairs this picker with the avatar branch of onActivityResult.
        avatarIntent.putExtra("num",0);
        startActivityForResult(avatarIntent, 205);
    }

    private void unbindWechat(){
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this,"网络异常",Toast.LENGTH_SHORT).show();
            return;
        }

        sendLoadingMessage(true, "", false);

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
              ReqResult reqResult =  BuyerApi.getInstance().unbindWechat();
              if("0".equals(reqResult.code)){
                  scheduleLoad(0);
              }else{
                  sendToast(reqResult.message);
              }
                sendLoadingMessage(false, "", false);
            }
        });
    }

    @Override
    public void onLoadTimeout() {

        super.onLoadTimeout();

        // Redraw hook: every field is rewritten from UserSession.getUser().
        showUserInfo();
    }

    @Override
    public void onClick(View v) {

        // Cases that open an editor, dialog or picker return directly. Cases that only build an
        // intent break out to the shared startActivity call at the bottom.
        Intent intent=null;

        switch (v.getId()) {
            //头像
            case R.id.avatar_ly:
                openAvatarPicker();
                return;
                //昵称
            case R.id.name_ly:
                    intent = new Intent(ActivityAccountDetail.this, ActivityInfoEdit.class);
                    intent.putExtra("before_edit_info", nameTv.getText().toString());
                    // The editor is given the current value and a 20-character limit. Its result
                    // returns under code 201.
                    intent.putExtra("input_limit", 20);

                    startActivityForResult(intent, 201);
                return;

            case R.id.gender_ly:
                showGenderDialog();
                return;
                //联系方式
            case R.id.contact_ly:
                intent = new Intent(ActivityAccountDetail.this, ActivityInfoEdit.class);
                intent.putExtra("before_edit_info", contactTv.getText().toString());
                // Same editor with input type 3 and the same limit, returning under code 202.
                intent.putExtra("input_type", 3);
                intent.putExtra("input_limit", 20);

                startActivityForResult(intent, 202);
                return;

            case R.id.address_ly:
                intent = new Intent(ActivityAccountDetail.this, ActivityAddressManager.class);
                break;

            case R.id.region_ly:
                intent =new Intent(ActivityAccountDetail.this, ActivityAgentLicenseList.class);
                break;

                //修改密码
            case R.id.modify_pwd_ly:
                intent = new Intent(ActivityAccountDetail.this, ActivityAccountSafe.class);
                // ActivityAccountSafe reads model 1 to retitle itself as the change-password
                // screen.
                intent.putExtra("model",1);
                break;

            case R.id.wechat_tv:
                //绑定
                if(wechatTv.isSelected()){
                    authorizeWechat();
                }else{
                    //解绑
                    NetworkUtil.createDialogBuilder(this)
                            .setTitle("解绑")
                            .setMessage("确定要解除当前绑定的微信账号吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    unbindWechat();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }


                    return;

            case R.id.identification_ly:
                intent=new Intent(ActivityAccountDetail.this,ActivityAccountAuth.class);
                break;

            default:
                return;
        }
        startActivity(intent);
    }


    /**
     * Receives the result of authorizeWechat. Each callback hides the loading indicator that
     * authorizeWechat showed.
     */
    private UMAuthListener wechatAuthListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {

            // uid becomes the open id sent to the server. A blank uid gets a toast and skips the
            // bind request.
            wechatOpenId = data.get("uid").toString();
            wechatName = data.get("name").toString();

            if (!StringUtil.isBlank(wechatOpenId)) {
                // The auth spinner is hidden before the bind request starts, so the bind runs with
                // no indicator.
                sendLoadingMessage(false, "", true);
                ManyWineApp.getInstance().executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        BuyerReq buyerReq=new BuyerReq();
                        buyerReq.setWechatOpenId(wechatOpenId);
                        buyerReq.setUserName(UserSession.getUser().phone);
                        // The bind links the open id to the account identified by the session
                        // phone number, with bind type 1.
                        buyerReq.setBindType(1);

                        ReqResult reqResult = BuyerApi.getInstance().bindAccount(buyerReq);
                        if("0".equals(reqResult.code)) {
                            scheduleLoad(0);

                            sendToast("已绑定成功");
                        }else{
                            sendToast(reqResult.message);
                        }
                    }
                });
            } else {
                sendToast("获取微信unionuid失败");
                sendLoadingMessage(false, "", true);
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            sendLoadingMessage(false, "", true);
            sendToast("微信授权失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            sendToast("授权取消");
            sendLoadingMessage(false, "", true);
        }
    };

    /**
     * Filled by onComplete and read by the bind runnable it starts.
     */
    private String wechatOpenId = "";
    private String wechatName = "";

    protected void authorizeWechat() {
        if (!NetworkUtil.isNetworkAvailable()) {
            LogUtil.logDebug("LoginBaseActivity", "current net is not available");
            Toast.makeText(this, "当前网络不可用，请检查网络...", Toast.LENGTH_SHORT).show();
            return;
        }

        // The loading indicator stays up until one of wechatAuthListener's callbacks hides it.
        sendLoadingMessage(true, "授权中， 请稍候...", true);

        ManyWineApp.getInstance().shareApi.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, wechatAuthListener);
    }
}
