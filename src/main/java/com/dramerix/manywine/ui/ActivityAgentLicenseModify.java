/*
 * Shows an agent license record and, unless its status is LICENSE_STATUS_PASS, lets the user edit
 * it and save it to the server. onCreate takes the record from the "agent_license" intent extra,
 * or starts an empty one when that extra is absent. Each editable row opens a sub-screen with
 * startActivityForResult, using request codes 200 to 206. onActivityResult copies each returned
 * value into both its TextView and the shared license object, and marks dataChanged when something
 * differs. Pictures are compressed and uploaded on the app executor, and the returned paths are
 * stored on license. submit validates the record, then creates or modifies it on the server and
 * closes the screen on success.
 */
package com.dramerix.manywine.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.common.PhotoPicker;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.http.MallApi;
import com.dramerix.manywine.model.AddressCode;
import com.dramerix.manywine.model.AgentLicense;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.data.StoragePaths;
import com.dramerix.manywine.ui.image.ActivityPhotoGroup;
import com.dramerix.manywine.util.LogUtil;
import com.dramerix.manywine.util.StringUtil;

import image.compress.lib.CompressListener;
import image.compress.lib.ImageCompressor;

import java.io.File;

/**
 * Edit or read-only screen for one AgentLicense, which also handles its own row clicks.
 */
public class ActivityAgentLicenseModify extends BaseActivity implements View.OnClickListener {

    /**
     * Shows the license picture; filled in onCreate and onLoadTimeout from the path stored on
     * license.
     */
    private ImageView licensePicView;
    private ImageView idPicView;

    private TextView nameTv;
    private TextView areaTv;
    private TextView addressTv;
    private TextView registerNumTv;
    private TextView companyTypeTv;

    private TextView titleTv;
    private View applyButton;
    /**
     * The five rightView fields and applyButton are made visible only in edit mode and hidden
     * (GONE) when the license has passed.
     */
    private View rightView2;
    private View rightView22;
    private View rightView23;
    private View rightView3;
    private View rightView4;

    /**
     * The record being shown; onCreate makes sure it is never null. It is changed both on the UI
     * thread and on the upload worker thread.
     */
    AgentLicense license;
    /**
     * True when the intent carried no license; submit then calls createAgentLicense instead of
     * modifyAgentLicense.
     */
    boolean isNew;
    /**
     * Once any edit sets this true it stays true. While it is false, submit closes the screen with
     * no network call.
     */
    private boolean dataChanged;

    /**
     * @param picType 0: license picture, 1: ID picture
     */
    private void uploadPic(String imagePath, final int picType) {
        // A blank path does nothing at all, so no loading indicator is left showing.
        if (!StringUtil.isBlank(imagePath)) {
            // Each callback below turns this indicator off again: onError directly, and onSuccess
            // through its worker.
            sendLoadingMessage(true, "", false);

            // compress the picked image before uploading it
            ImageCompressor.with(this)
                    .load(imagePath)
                    .setSizeLimit(800)
                    .setTargetDir(StoragePaths.getImageDir())
                    .setListener(new CompressListener() {

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(final File file) {
                    // The compression indicator is closed and a new one is opened for the upload
                    // phase. The worker closes the new one in both its success and failure
                    // branches.
                    sendLoadingMessage(false, "", false);

                    sendLoadingMessage(true, "", false);
                    // uploadImage returns its ReqResult directly, so the call runs on the app's
                    // shared executor rather than the UI thread.
                    ManyWineApp.getInstance().executor.execute(new Runnable() {

                        @Override
                        public void run() {
                            ReqResult rr = MallApi.getInstance().uploadImage(file);

                            // A code of "0" means success, and rr.data is the stored image path. A
                            // picType other than 0 or 1 stores nothing and leaves dataChanged as
                            // it was.
                            if ("0".equals(rr.code)) {
                                String imgUrl = rr.data;
                                if (picType == 0) {
                                    dataChanged = true;
                                    license.setLicensePic(imgUrl);
                                }
                                else if (picType == 1) {
                                    dataChanged = true;
                                    license.setIdPic(imgUrl);
                                }
                                // Schedules a load with zero delay. The pictures themselves are
                                // drawn in onLoadTimeout from the paths now stored on license.
                                scheduleLoad(0L);
                            }
                            else {
                                // On failure the server message is shown and license keeps its old
                                // picture path.
                                sendToast(rr.message);
                            }
                            sendLoadingMessage(false, "", false);
                        }
                    });
                }

                @Override
                public void onError(Throwable error) {
                    Toast.makeText(ActivityAgentLicenseModify.this, "Compress failed...", Toast.LENGTH_SHORT).show();
                    sendLoadingMessage(false, "", false);
                }
            })
                    .start();
        }
    }

    /**
     * The result comes back to onActivityResult under requestCode (205 for the license picture,
     * 206 for the ID picture). There the first entry of PhotoPicker.selectedPhotos is used.
     */
    private void startPhotoSelect(int requestCode) {
        Intent intent = new Intent(this, ActivityPhotoGroup.class);
        intent.putExtra("num", 0);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Checks the register number, then the location, then the address, and stops at the first
     * failure with a toast and an inline error on that row. A location code of "-1" counts as
     * unset, just like a blank one. The company name, company type and pictures are not checked
     * here.
     */
    private boolean validateInput() {
        if (StringUtil.isBlank(license.getRegisterNumber())) {
            Toast.makeText(this, "注册号不能为空", Toast.LENGTH_SHORT).show();
            registerNumTv.setError(Html.fromHtml("<font color='#F19000'>注册号不能为空</font>"));
            return false;
        }
        else if (StringUtil.isBlank(license.getLocationCode()) || "-1".equals(license.getLocationCode())) {
            Toast.makeText(this, "主营地区不能为空", Toast.LENGTH_SHORT).show();
            areaTv.setError(Html.fromHtml("<font color='#F19000'>主营地区不能为空</font>"));
            return false;
        }
        else if (StringUtil.isBlank(license.getAddress())) {
            Toast.makeText(this, "详细地址不能为空", Toast.LENGTH_SHORT).show();
            addressTv.setError(Html.fromHtml("<font color='#F19000'>详细地址不能为空</font>"));
            return false;
        }

        return true;
    }

    /**
     * Validation runs even when nothing changed, so an incomplete record cannot be closed through
     * the apply button.
     */
    private void submit() {
        if (!validateInput()) {
            return;
        }
        if (dataChanged) {
            // The network check runs before the loading indicator is shown, so an offline tap
            // leaves no indicator behind.
            if (!NetworkUtil.isNetworkAvailable()) {
                LogUtil.logDebug("PageAccountSetting", "current net is not available");
                Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
                return;
            }
            this.sendLoadingMessage(true, "", true);
            ManyWineApp.getInstance().executor.execute(new Runnable() {

                @Override
                public void run() {
                    ReqResult rr;
                    if (isNew) {
                        rr = BuyerApi.getInstance().createAgentLicense(license);
                    }
                    else {
                        rr = BuyerApi.getInstance().modifyAgentLicense(license);
                    }

                    if ("0".equals(rr.code)) {
                        // On success the activity finishes from the worker thread. The indicator
                        // is then dismissed for both outcomes.
                        ActivityAgentLicenseModify.this.finish();
                    }
                    else {
                        sendToast(rr.message);
                    }
                    sendLoadingMessage(false, "", true);
                }
            });
        }
        else {
            finish();
        }
    }

    /**
     * Blank paths are skipped, so a view keeps whatever image it already showed. Each stored path
     * is appended to a fixed image host prefix.
     */
    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();

        if (!StringUtil.isBlank(license.getLicensePic())) {
            ImageLoader.getInstance().displayImage("https://images.example/" + license.getLicensePic(), licensePicView);
        }
        if (!StringUtil.isBlank(license.getIdPic())) {
            ImageLoader.getInstance().displayImage("https://images.example/" + license.getIdPic(), idPicView);
        }
    }


    /**
     * Only RESULT_OK results are handled, and super.onActivityResult is also called only in that
     * case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String value;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case 205: // license picture

                    // get(0) needs the static picker list to hold at least one path. Picture
                    // results go straight to uploadPic, which sets dataChanged only after a
                    // successful upload.
                    uploadPic(PhotoPicker.selectedPhotos.get(0), 0);
                    break;
                case 201: // company name
                    value = data.getStringExtra("edited_result");
                    if (StringUtil.isBlank(value)) {
                        Toast.makeText(this, "公司名称不能为空", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The flag is ORed, so it never goes back to false. For example, editing the
                    // name "A" to "A" keeps its previous value, while "A" to "B" sets it true.
                    this.dataChanged = this.dataChanged || !value.equals(nameTv.getText().toString());
                    nameTv.setText(value);
                    license.setCompanyName(value);
                    break;
                case 202: // main business area
                    AddressCode province = (AddressCode)data.getSerializableExtra("province");
                    AddressCode city = (AddressCode)data.getSerializableExtra("city");
                    AddressCode district = (AddressCode)data.getSerializableExtra("district");

                    // Unlike the text rows, any area result counts as a change, even when the same
                    // area is picked again.
                    dataChanged = true;
                    value = "";
                    // The province is written first and a city then overwrites it. For example,
                    // province P plus city C leaves code C, level 2, and the label "PC" with no
                    // separator. If both are null, license is untouched but the label is cleared
                    // to "".
                    if (province != null) {
                        license.setLocationCode(province.getCode());
                        license.setLocationName(province.getFullName());
                        license.setLocationLevel(1);
                        value += province.getFullName();
                    }
                    if (city != null) {
                        license.setLocationCode(city.getCode());
                        license.setLocationName(city.getFullName());
                        license.setLocationLevel(2);
                        value += city.getFullName();
                    }
                    areaTv.setText(value);
                    break;
                case 203: // detailed address
                    value = data.getStringExtra("edited_result");
                    if (StringUtil.isBlank(value)) {
                        Toast.makeText(this, "公司地址不能为空", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Spaces are removed before the comparison, so an entry that differs from the
                    // shown text only by spaces does not count as a change. Only the address and
                    // register number are treated this way.
                    value = StringUtil.removeSpaces(value);
                    this.dataChanged = this.dataChanged || !value.equals(addressTv.getText().toString());
                    addressTv.setText(value);
                    license.setAddress(value);
                    break;
                case 200: // company type
                    value = data.getStringExtra("edited_result");
                    if (StringUtil.isBlank(value)) {
                        Toast.makeText(this, "公司类型不能为空", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    this.dataChanged = this.dataChanged || !value.equals(companyTypeTv.getText().toString());
                    companyTypeTv.setText(value);
                    license.setCompanyType(value);
                    break;
                case 204: // register number
                    value = data.getStringExtra("edited_result");
                    if (StringUtil.isBlank(value)) {
                        Toast.makeText(this, "注册号不能为空", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    value = StringUtil.removeSpaces(value);
                    this.dataChanged = this.dataChanged || !value.equals(registerNumTv.getText().toString());
                    registerNumTv.setText(value);
                    license.setRegisterNumber(value);
                    break;
                case 206: // ID picture

                    uploadPic(PhotoPicker.selectedPhotos.get(0), 1);
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * These listeners are registered only in edit mode, so on a passed license none of these rows
     * react. Each text row passes its current text and its own input_limit: 20 for the name, 50
     * for the address, 30 for the register number and 20 for the company type.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.apply_btn:
                submit();
                break;
            case R.id.avatar_ly: // image picker
                startPhotoSelect(205);
                break;
            case R.id.id_img_ly:
                startPhotoSelect(206);
                break;
            case R.id.name_ly:
                intent = new Intent(ActivityAgentLicenseModify.this, ActivityInfoEdit.class);
                intent.putExtra("before_edit_info", nameTv.getText().toString());
                intent.putExtra("input_limit", 20);
                startActivityForResult(intent, 201);
                break;
            case R.id.agent_area_ly:
                intent = new Intent(ActivityAgentLicenseModify.this, ActivityAddressSelector.class);
                AddressCode province = null;
                AddressCode city = null;
                // Prefills the area selector from license. Level 2 gives the parent as the
                // province and the location as the city, and level 1 gives the location as the
                // province. Any other level, such as that of a new record, sends both as null.
                if (license.getLocationLevel() == 2) {
                    if (!StringUtil.isBlank(license.getParentLocationCode())) {
                        province = new AddressCode(license.getParentLocationCode(), license.getParentLocationName());
                    }
                    if (!StringUtil.isBlank(license.getLocationCode())) {
                        city = new AddressCode(license.getLocationCode(), license.getLocationName());
                    }
                }
                if (license.getLocationLevel() == 1) {
                    if (!StringUtil.isBlank(license.getLocationCode())) {
                        province = new AddressCode(license.getLocationCode(), license.getLocationName());
                    }
                }
                Bundle b = new Bundle();
                b.putSerializable("default_province", province);
                b.putSerializable("default_city", city);
                intent.putExtras(b);
                intent.putExtra("level", 1);
                intent.putExtra("type", 1);
                startActivityForResult(intent, 202);
                break;
            case R.id.agent_area_address_ly:
                intent = new Intent(ActivityAgentLicenseModify.this, ActivityInfoEdit.class);
                intent.putExtra("before_edit_info", addressTv.getText().toString());
                intent.putExtra("input_limit", 50);
                startActivityForResult(intent, 203);
                break;
            case R.id.register_num_ly:
                intent = new Intent(ActivityAgentLicenseModify.this, ActivityInfoEdit.class);
                intent.putExtra("before_edit_info", registerNumTv.getText().toString());
                intent.putExtra("input_limit", 30);
                startActivityForResult(intent, 204);
                break;
            case R.id.company_type_ly:
                intent = new Intent(ActivityAgentLicenseModify.this, ActivityInfoEdit.class);
                intent.putExtra("before_edit_info", companyTypeTv.getText().toString());
                intent.putExtra("input_limit", 20);
                startActivityForResult(intent, 200);
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_agent_license_modify);
        super.onCreate(savedInstanceState);

        licensePicView = findViewById(R.id.avatar);
        idPicView = findViewById(R.id.id_img);

        nameTv = findViewById(R.id.name_tv);
        areaTv = findViewById(R.id.agent_area_tv);
        addressTv = findViewById(R.id.agent_area_address_tv);
        registerNumTv = findViewById(R.id.register_num_tv);
        companyTypeTv = findViewById(R.id.company_type_tv);

        titleTv = findViewById(R.id.title_tv);
        applyButton = findViewById(R.id.apply_btn);
        rightView2 = findViewById(R.id.right_2);
        rightView22 = findViewById(R.id.right_22);
        rightView23 = findViewById(R.id.right_23);
        rightView3 = findViewById(R.id.right_3);
        rightView4 = findViewById(R.id.right_4);

        // A missing extra means a new record. An existing record's pictures are requested at once,
        // without the blank checks used in onLoadTimeout.
        license = (AgentLicense)getIntent().getSerializableExtra("agent_license");

        isNew = license == null;
        if (license == null) {
            license = new AgentLicense();
        }
        else {
            ImageLoader.getInstance().displayImage("https://images.example/" + license.getLicensePic(), licensePicView);
            ImageLoader.getInstance().displayImage("https://images.example/" + license.getIdPic(), idPicView);
        }
        nameTv.setText(license.getCompanyName());

        // The area label joins the parent and location names with a space. In onActivityResult the
        // names are joined with no separator.
        areaTv.setText(license.getParentLocationName() + " " + license.getLocationName());
        addressTv.setText(license.getAddress());
        registerNumTv.setText(license.getRegisterNumber());
        companyTypeTv.setText(license.getCompanyType());

        // Any status other than LICENSE_STATUS_PASS makes the screen editable by attaching the row
        // listeners and showing the indicator views, the apply button and the edit title.
        if (license.getLicenseStatus() != AgentLicense.LICENSE_STATUS_PASS) {
            findViewById(R.id.avatar_ly).setOnClickListener(this);
            findViewById(R.id.name_ly).setOnClickListener(this);
            findViewById(R.id.agent_area_ly).setOnClickListener(this);
            findViewById(R.id.agent_area_address_ly).setOnClickListener(this);
            findViewById(R.id.id_img_ly).setOnClickListener(this);
            findViewById(R.id.register_num_ly).setOnClickListener(this);
            applyButton.setOnClickListener(this);
            findViewById(R.id.company_type_ly).setOnClickListener(this);

            rightView2.setVisibility(View.VISIBLE);
            rightView22.setVisibility(View.VISIBLE);
            rightView23.setVisibility(View.VISIBLE);
            rightView3.setVisibility(View.VISIBLE);
            rightView4.setVisibility(View.VISIBLE);
            applyButton.setVisibility(View.VISIBLE);

            titleTv.setText("编辑主营区域");
        }
        else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.rightMargin = 15;
            // A passed license is read-only: the indicator views and the apply button are removed
            // from the layout, and no click listeners are attached.
            rightView2.setVisibility(View.GONE);
            rightView22.setVisibility(View.GONE);
            rightView23.setVisibility(View.GONE);
            rightView3.setVisibility(View.GONE);
            rightView4.setVisibility(View.GONE);
            applyButton.setVisibility(View.GONE);

            titleTv.setText("主营区域");
        }
    }
}
