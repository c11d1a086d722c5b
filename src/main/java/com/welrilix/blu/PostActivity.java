package com.welrilix.blu;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.Profile;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melnykov.fab.FloatingActionButton;
import com.welrilix.blu.adapter.AccountsAdapter;
import com.welrilix.blu_user.adapter.GraphObjectAdapter;
import com.welrilix.blu.database.Accessor;
import com.welrilix.blu.fragment.dialog.Dialog;
import com.welrilix.blu.helper.Account;
import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu.helper.Post;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.helper.Utils;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.receiver.CommunicationReceiver;
import com.welrilix.blu.server.AndroidMultiPartEntity;
import com.welrilix.blu.server.Config;
import com.welrilix.blu.subscription.Subscription;
import com.welrilix.blu_user.constants.Constant;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.util.Picker;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PostActivity extends BaseActivity implements View.OnClickListener {
    public static final String POST = "post";
    public static final String POST_TYPE = "post type";
    public static final String POST_TO = "post to graph objects";
    /**
     * This decides the "To:" label and the target type sent to the service. onActivityResult sets
     * it.
     */
    public boolean isGroups = true;

    private boolean comment = false;

    //receiver for network state changes
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An absent "noConnectivity" extra means connected, so the default of false yields
            // online.
            isOnline = !intent.getBooleanExtra("noConnectivity", false);
        }
    };

    //receives account details reported back by the account apps
    private CommunicationReceiver communicationReceiver = new CommunicationReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            Notification.log("PostActivity", "communication " + intent.toString());

            // Only account-info replies are handled here; other request types go no further than
            // the base receiver.
            if(intent.getIntExtra("request_type", Constant.PostService.RequestType.TYPE_UNKNOWN) == Constant.PostService.RequestType.TYPE_READ_ACCOUNT_INFO) {
                Account updatedAccount = Account.getFromString(intent.getStringExtra("account"));

                // This matches on id and does not stop at the first hit, so every entry with that
                // id is updated. The list entry and the adapter item are both written so that the
                // data and what the adapter shows agree.
                for(int i = 0; i < accounts.size(); i++) {
                    if(updatedAccount.getId() == accounts.get(i).getId()) {
                        accounts.get(i).setId(updatedAccount.getId());
                        accounts.get(i).setUsername(updatedAccount.getUsername());
                        accounts.get(i).setImageUrl(updatedAccount.getImageUrl());
                        accounts.get(i).setLoggedIn(updatedAccount.isLoggedIn());
                        accounts.get(i).setSubscribed(updatedAccount.isSubscribed());
                        accounts.get(i).setInstalled(updatedAccount.isInstalled());
                        accounts.get(i).setAppName(updatedAccount.getAppName());
                        accounts.get(i).setAppId(updatedAccount.getAppId());

                        accountsAdapter.getItem(i).setId(updatedAccount.getId());
                        accountsAdapter.getItem(i).setUsername(updatedAccount.getUsername());
                        accountsAdapter.getItem(i).setImageUrl(updatedAccount.getImageUrl());
                        accountsAdapter.getItem(i).setLoggedIn(updatedAccount.isLoggedIn());
                        accountsAdapter.getItem(i).setSubscribed(updatedAccount.isSubscribed());
                        accountsAdapter.getItem(i).setInstalled(updatedAccount.isInstalled());
                        accountsAdapter.getItem(i).setAppName(updatedAccount.getAppName());
                        accountsAdapter.getItem(i).setAppId(updatedAccount.getAppId());
                    }
                }

                try {
                    accountsAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private TextView tvPostTo;

    //define edit text fields
    private MaterialEditText etPost, etLink, etPicture, etName, etDescription, etCaption,
            etPostSpin, etLinkSpin, etPictureSpin, etNameSpin, etDescriptionSpin, etCaptionSpin;

    //layouts
    private LinearLayout llMessage, llLinkDescriptionContent, llWebLink, llPictureLink,
            llPictureTitle, llPictureDescription, llMessageSpin, llLinkDescriptionContentSpin, llWebLinkSpin, llPictureLinkSpin,
            llPictureTitleSpin, llPictureDescriptionSpin;

    private List<GraphObject> graphObjectList = new ArrayList<>(); //facebook groups or pages;

    private MaterialDialog progressBar, accountsDialog;
    private String filePath;

    private UploadFileToServer uploadFileToServer;

    //check if network is available
    private boolean isOnline = false;
    private AdView banner;

    private FloatingActionButton fab, fabSpin, fabSave;
    private ImageView ivPreviewLink, ivSelectPhoto, ivPreviewLinkSpin, ivSelectPhotoSpin;

    private Post post; //post object

    /**
     * This is the byte length of the multipart body, used as the denominator for upload progress.
     */
    private long totalSize = 0;

    private GraphObjectAdapter selectedGraphObjectsAdapter;

    /**
     * This is the one list shared by the adapter, the background install check and the reply
     * receiver.
     */
    private List<Account> accounts = Account.getDefault();

    private AccountsAdapter accountsAdapter;

    /**
     * This stays null until a group or page selection result returns.
     */
    private Account account = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        if(getIntent() != null) {
            // A missing POST_TO extra leaves graphObjectList null, which updateUIStates shows as
            // zero groups/pages.
            graphObjectList = getIntent().getParcelableArrayListExtra(POST_TO);
            post = getIntent().getParcelableExtra(POST);

            if(post == null) {
                post = new Post("", "", "", "", "", "", "", comment,
                        true, false);
                post.setPostType(getIntent().getIntExtra(POST_TYPE, Post.POST_TYPE_TEXT));
            }
        }

        // Saved state overrides the intent extras, so text typed before a recreation survives.
        // This has to happen before initialise, which fills the views from post.
        if(savedInstanceState != null) {
            graphObjectList = savedInstanceState.getParcelableArrayList(POST_TO);
            post = savedInstanceState.getParcelable(POST);
        }

        // initialise assigns the views that animateFab and updateUIStates use, so it has to run
        // first.
        initialise();
        animateFab();
        updateUIStates();
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        initialiseAccounts();

        // Banners appear only when the setting allows them and the subscription type is 0. Any
        // failure setting them up is ignored.
        if(Settings.showBanner(this) && Subscription.getSubscription(this).getType() == 0) {
            try {
                setUpAds();
            } catch (Exception e) {}
        } else {
            hideAds();
        }

        // Without a stored email the subscription is reset.
        if(Settings.getEmail(this) == null) {
            Subscription.reset(this);
        }
    }

    private void hideAds() {
        try {
            banner = (AdView)findViewById(R.id.banner);
            banner.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //set up banner ads
    private void setUpAds() {
        //set up banner
        banner = (AdView)findViewById(R.id.banner);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getResources().getString(R.string.device_id_s4))
                .addTestDevice(getResources().getString(R.string.device_id_trend))
                .build();

        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The setting is checked again on load, because it can change between the request
                // and the ad arriving.
                if(Settings.showBanner(PostActivity.this)) {
                    banner.setVisibility(View.VISIBLE);

                    // The remove-ads dialog is shown once; the flag is cleared right after.
                    if(Settings.showHideBannerDialog(PostActivity.this)) {
                        showHideBannerDialog();
                        Settings.setShowHideBannerDialog(PostActivity.this, false);
                    }
                } else {
                    banner.setVisibility(View.GONE);
                }
            }
        });
        banner.loadAd(adRequest);
    }

    private void showHideBannerDialog() {
        try {
            new MaterialDialog.Builder(this)
                    .title("Remove Ads")
                    .content("Get ads free version with unlimited access to all features")
                    .positiveText("GO PRO")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // The payment dialog requires a current Facebook profile.
                            if(Profile.getCurrentProfile() != null) Dialog.showPaymentDialog(PostActivity.this);
                            else Notification.toast(PostActivity.this, "Log in with Facebook");
                        }
                    })
                    .show();
        } catch (Exception e) {}
    }

    //bounce in the spin fab
    private void animateSpin() {
        try {
            YoYo.with(Techniques.BounceIn)
                    .duration(1500)
                    .playOn(fabSpin);

            YoYo.with(Techniques.BounceIn)
                    .duration(1500)
                    .playOn(ivPreviewLinkSpin);

            YoYo.with(Techniques.BounceIn)
                    .duration(1500)
                    .playOn(ivSelectPhotoSpin);
        } catch (Exception e) {e.printStackTrace();}
    }

    //bounce in the main fab and icons
    public void animateFab() {
        try {
            YoYo.with(Techniques.BounceIn)
                    .duration(1500)
                    .playOn(fab);

            YoYo.with(Techniques.BounceIn)
                    .duration(1500)
                    .playOn(ivPreviewLink);

            YoYo.with(Techniques.BounceIn)
                    .duration(1500)
                    .playOn(ivSelectPhoto);
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * This runs off the main thread. It marks installed accounts, records their version codes, and
     * asks each installed account app's RequestService to send its details. The replies arrive
     * through communicationReceiver. Entries whose package is missing are left unchanged, so a
     * true installed flag is never cleared here. That is why the click handlers recheck
     * isPackageInstalled.
     */
    private void initialiseAccounts() {
        accountsAdapter = new AccountsAdapter(this, accounts);

        new Thread(new Runnable() {
            @Override
            public void run() {
                for(int i = 0; i < accounts.size(); i++) {
                    if(PostActivity.this.isPackageInstalled(accounts.get(i).getPackageName())) {
                        accounts.get(i).setInstalled(true);
                        accountsAdapter.getItem(i).setInstalled(true);

                        try {
                            // A package removed between the install check and this lookup only
                            // logs the exception.
                            accounts.get(i).setVersionCode(PostActivity.this.getPackageManager().getPackageInfo(accounts.get(i).getPackageName(), 0).versionCode);
                            accountsAdapter.getItem(i).setVersionCode(PostActivity.this.getPackageManager().getPackageInfo(accounts.get(i).getPackageName(), 0).versionCode);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        Intent intent = new Intent();
                        intent.putExtra("request_type", Constant.PostService.RequestType.TYPE_SEND_ACCOUNT_INFO);
                        intent.setComponent(new ComponentName(accounts.get(i).getPackageName(),
                                "com.welrilix.blu_user.service.RequestService"));
                        startService(intent);
                    }
                }
            }
        }).start();
    }

    /**
     * A NameNotFoundException is the only signal of absence here.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        boolean appInstalled;

        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appInstalled = false;
        }

        return appInstalled;
    }

    private void showAccountsDialog(int selection) {
        //show the list
        accountsDialog = new MaterialDialog.Builder(this)
                .title("Select account")
                .customView(R.layout.custom_list_preview, false)
                .positiveText("RE-INITIALISE")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        initialiseAccounts();
                    }
                })
                .show();

        ListView lvFacebookApps = (ListView)accountsDialog.getCustomView().findViewById(R.id.scroll);
        lvFacebookApps.setAdapter(accountsAdapter);

        lvFacebookApps.setOnItemClickListener(new CustomOnItemClickListener(selection));

        // A long click offers an update, open or install instead of selection. Returning true
        // consumes the event, so the item click listener does not also fire.
        lvFacebookApps.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                if(accounts.get(position).isInstalled()) {
                    if(accounts.get(position).requiresUpdate()) {
                        new MaterialDialog.Builder(PostActivity.this)
                                .title("UPDATE")
                                .content("Install this account updates")
                                .positiveText("UPDATE")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        installAccount(accounts.get(position));
                                    }
                                })
                                .show();
                        accountsDialog.dismiss();
                    } else {
                        // The title, text and action recheck the real package, because the
                        // installed flag can be stale.
                        new MaterialDialog.Builder(PostActivity.this)
                                .title((accounts.get(position).isInstalled() && isPackageInstalled(accounts.get(position).getPackageName())) ?
                                        "OPEN" : "INSTALL")
                                .content((accounts.get(position).isInstalled() && isPackageInstalled(accounts.get(position).getPackageName())) ?
                                        "Open and manage " + accounts.get(position).getUsername() : "Install this account")
                                .positiveText((accounts.get(position).isInstalled() && isPackageInstalled(accounts.get(position).getPackageName())) ?
                                        "OPEN" : "INSTALL")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        if(accounts.get(position).isInstalled() && isPackageInstalled(accounts.get(position).getPackageName())) {
                                            openAccount(accounts.get(position));
                                        } else {
                                            installAccount(accounts.get(position));
                                        }
                                    }
                                })
                                .show();
                        accountsDialog.dismiss();
                    }
                } else {
                    new MaterialDialog.Builder(PostActivity.this)
                            .title((accounts.get(position).isInstalled() && isPackageInstalled(accounts.get(position).getPackageName())) ?
                                    "OPEN" : "INSTALL")
                            .content((accounts.get(position).isInstalled() && isPackageInstalled(accounts.get(position).getPackageName())) ?
                                    "Open and manage " + accounts.get(position).getUsername() : "Install this account")
                            .positiveText((accounts.get(position).isInstalled() && isPackageInstalled(accounts.get(position).getPackageName())) ?
                                    "OPEN" : "INSTALL")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    if(accounts.get(position).isInstalled() && isPackageInstalled(accounts.get(position).getPackageName())) {
                                        openAccount(accounts.get(position));
                                    } else {
                                        installAccount(accounts.get(position));
                                    }
                                }
                            })
                            .show();
                    accountsDialog.dismiss();
                }

                return true;
            }
        });
    }

    private void openAccount(Account account) {
        try {
            Intent launchIntent = PostActivity.this.getPackageManager().getLaunchIntentForPackage(account.getPackageName());
            startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This copies the bundled asset named after the account id into the files directory, then
     * opens the package installer on it. A failed copy is only logged, and the installer is still
     * launched.
     */
    private void installAccount(Account account) {
        AssetManager assetManager = getAssets();
        File file = new File(getFilesDir(), account.getId() + ".apk");
        InputStream in;
        OutputStream out;

        try {
            in = assetManager.open(account.getId() + ".apk");
            out = openFileOutput(file.getName(), Context.MODE_WORLD_READABLE);

            copyFile(in, out);

            in.close();

            out.flush();
            out.close();
        } catch (Exception e) {
            Notification.log("Installer", e.getMessage());
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // This path must match the file written above. For example, id 3 gives
            // "<filesDir>/3.apk".
            intent.setDataAndType(Uri.parse("file://" + getFilesDir() + "/" +
                    account.getId() + ".apk"), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Notification.toast(PostActivity.this, "Error occurred. Try again");
        }
    }

    /**
     * This copies in 1 KB chunks until end of stream. It leaves both streams open for the caller
     * to close.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException{
        byte[] buffer = new byte[1024];
        int read;

        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean response;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                response = true;
                break;
            case R.id.action_help:
                Dialog.showHelp(this);
                response = true;
                break;
            case R.id.action_settings:
                startSettingsActivity();
                response = true;
                break;
            case R.id.action_save:
                respondToFabSaveClick();
                response = true;
                break;
            case R.id.action_list:
                showList();
                response = true;
                break;
            default:
                response = super.onOptionsItemSelected(item);
        }

        return response;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The views are read into post first so unsaved typing is kept. The cast below requires
        // graphObjectList to be an ArrayList or null.
        post = getPostFromViews();
        if(post != null) outState.putParcelable(POST, post);
        outState.putParcelableArrayList(POST_TO, (ArrayList<? extends Parcelable>)graphObjectList);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // communicationReceiver is paired with onResume/onPause instead, so only the connectivity
        // receiver is released here.
        unregisterReceiver(mConnReceiver);
    }

    //show how many groups or pages are selected
    private void updateUIStates() {
        // For example, one group reads "To: 1 group", three pages read "To: 3 pages", and a null
        // list reads "To:  0 groups/pages".
        String displayedText = "To: " + (graphObjectList != null ? graphObjectList.size() +
                (isGroups ? (graphObjectList.size() == 1 ? " group" : " groups") :
                    (graphObjectList.size() == 1 ? " page" : " pages"))
                : " 0 groups/pages");

        tvPostTo.setText(displayedText);
    }

    //obtain post object from edit text views
    private Post getPostFromViews() {
        // This writes the fields into the shared post object and returns that same object, so
        // every caller sees the change. It requires initialise to have run and post to be
        // non-null.
        if(etPost.getText() != null) post.setPost(etPost.getText().toString());
        if(etLink.getText() != null) post.setPostLink(etLink.getText().toString());
        if(etPicture.getText() != null) post.setPostPicture(etPicture.getText().toString());
        if(etName.getText() != null) post.setPostName(etName.getText().toString());
        if(etDescription.getText() != null) post.setPostDescription(etDescription.getText().toString());
        if(etCaption.getText() != null) post.setPostCaption(etCaption.getText().toString());

        post.setComment(comment);

        // account stays null until a selection result arrives, which gives a creator list with one
        // null entry. respondToFabClick and showStartServiceDialog treat that as "No account
        // selected".
        List<Account> accountList = new ArrayList<Account>();
        accountList.add(account);
        post.setCreator(Account.getListAsString(accountList));
        return post;
    }

    //initialise layout components
    private void initialise() {
        //set up toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //linear layouts
        llMessage = (LinearLayout)findViewById(R.id.ll_message);
        llLinkDescriptionContent = (LinearLayout)findViewById(R.id.ll_link_description_content);
        llWebLink = (LinearLayout)findViewById(R.id.ll_web_link);
        llPictureLink = (LinearLayout)findViewById(R.id.ll_picture_link);
        llPictureTitle = (LinearLayout)findViewById(R.id.ll_picture_title);
        llPictureDescription = (LinearLayout)findViewById(R.id.ll_picture_description);

        tvPostTo = (TextView)findViewById(R.id.tv_post_to);

        //edit texts
        etPost = (MaterialEditText)findViewById(R.id.et_post);
        etLink = (MaterialEditText)findViewById(R.id.et_post_link);
        etPicture = (MaterialEditText)findViewById(R.id.et_post_picture);
        etName = (MaterialEditText)findViewById(R.id.et_post_name);
        etDescription = (MaterialEditText)findViewById(R.id.et_post_description);
        etCaption = (MaterialEditText)findViewById(R.id.et_post_caption);

        etPicture.addTextChangedListener(new CustomTextWatcher());
        etLink.addTextChangedListener(new CustomTextWatcher());

        ivSelectPhoto = (ImageView)findViewById(R.id.iv_select_photo);
        ivPreviewLink = (ImageView)findViewById(R.id.iv_preview_link);

        fab = (FloatingActionButton)findViewById(R.id.fab);
        fabSave = (FloatingActionButton)findViewById(R.id.fab_save);

        tvPostTo.setOnClickListener(this);

        etPost.setText(post.getPost());
        etPicture.setText(post.getPostPicture());
        etLink.setText(post.getPostLink());
        ivSelectPhoto.setOnClickListener(this);
        ivPreviewLink.setOnClickListener(this);
        etName.setText(post.getPostName());
        etDescription.setText(post.getPostDescription());
        etCaption.setText(post.getPostCaption());

        fab.setOnClickListener(this);
        fabSave.setOnClickListener(this);

        //manage post edit text fields
        switch(post.getPostType()) {
            case Post.POST_TYPE_TEXT:
                llWebLink.setVisibility(View.GONE);
                llPictureLink.setVisibility(View.GONE);
                break;
            case Post.POST_TYPE_PHOTO:
                llMessage.setVisibility(View.GONE);
                llWebLink.setVisibility(View.GONE);

                etPicture.setFloatingLabelText("Photo");
                etCaption.setFloatingLabelText("Photo Caption");

                llPictureTitle.setVisibility(View.GONE);
                llPictureDescription.setVisibility(View.GONE);
                break;
        }
    }

    //save post to the database
    private long savePost(boolean isDraft) {
        post = getPostFromViews();
        long id = 0;

        if((post.getPost() != null && post.getPost().length() > 0) || (post.getPostLink() != null && post.getPostLink().length() > 0)
                || (post.getPostPicture() != null && post.getPostPicture().length() > 0)) {
            post.setDraft(isDraft);

            id = Accessor.Posts.add(this, post);

            Notification.toast(this, "Saved");
        } else {
            Notification.toast(this, "Fill at least one field");
        }

        return id;
    }

    //show graph objects list,
    private void showList() {
        if(graphObjectList != null && graphObjectList.size() > 0) {
            MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                    .title(isGroups ? "Selected Groups" : "Selected Pages")
                    .customView(R.layout.custom_list_preview, false)
                    .positiveText("APPLY CHANGES")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // The selection is toggled on the list's own items, and APPLY replaces
                            // the list with the adapter's current selection.
                            updateGraphObjectsList(selectedGraphObjectsAdapter.getSelection());

                            dialog.dismiss();
                        }
                    })
                    .show();

            selectedGraphObjectsAdapter = new GraphObjectAdapter(this, graphObjectList);

            ListView lvObjects = (ListView)materialDialog.getCustomView().findViewById(R.id.scroll);
            lvObjects.setAdapter(selectedGraphObjectsAdapter);

            lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (((GraphObject)parent.getAdapter().getItem(position)).isSelected()) {
                        ((GraphObject)parent.getAdapter().getItem(position)).setIsSelected(false);
                    } else {
                        ((GraphObject)parent.getAdapter().getItem(position)).setIsSelected(true);
                    }
                    // The clicked row is redrawn in place with its own view rather than refreshing
                    // the whole list.
                    parent.getAdapter().getView(position, view, null);
                }
            });
        } else {
            Notification.toast(this, "List empty. Add groups or pages");
        }
    }

    //update graph object list
    private void updateGraphObjectsList(List<GraphObject> graphObjects) {
        graphObjectList = graphObjects;
        updateUIStates();
    }

    //show settings activity
    private void startSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_post_to: //select groups
                showChooseGraphEndpointDialog();
                break;
            case R.id.iv_preview_link:
                if(etLink.getText() != null && etLink.getText().toString().length() > 0)
                    previewLink(etLink.getText().toString());
                break;
            case R.id.iv_select_photo:
                showSelectImageDialog(getPostFromViews().getPostPicture(), true);
                break;
            case R.id.fab_save:
                respondToFabSaveClick();
                break;
            case R.id.fab:
                respondToFabClick();
                break;
            default:
                break;
        }
    }

    private void respondToFabSaveClick() {
        post = getPostFromViews();

        if(post.getPost() != null && post.getPost().length() > 0 || post.getPostLink() != null && post.getPostLink().length() > 0
                || post.getPostPicture() != null && post.getPostPicture().length() > 0) {
            showSavePostDialog();
        } else {
            Notification.toast(this, "Fill at least one field");
        }
    }

    //preview link
    private void previewLink(String link)  {
        if(link != null) {
            startWebActivity(this, Utils.spin(link), "Link Preview");
        } else {
            Notification.toast(this, "No link to preview");
        }
    }

    private void startWebActivity(Context context, String link, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        // WebActivity receives the link under "payment link" even for previews.
        intent.putExtra("payment link", link);
        intent.putExtra("page title", title);
        context.startActivity(intent);
    }

    //show source selection dialog and on channeling post
    private void showChooseGraphEndpointDialog() {
        // The order of these items must match the selection switch in CustomOnItemClickListener.
        new MaterialDialog.Builder(this)
                .title("Select from")
                .items(new String[]{"All Groups", "Groups I admin", "All Pages"})
                .adapter(null, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                        showAccountsDialog(which);
                        materialDialog.dismiss();
                    }
                })
                .show();
    }

    //show primary image dialog
    private void showSelectImageDialog(String link, boolean select) {
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .customView(R.layout.image_preview, true)
                .show();
        View view = dialog.getView();

        ImageView ivPreview = (ImageView)view.findViewById(R.id.iv_preview);
        try {
            Picasso.with(this)
                    .load(Utils.spin(link))
                    .placeholder(R.drawable.user_pic)
                    .error(R.drawable.user_pic)
                    .into(ivPreview);
        } catch (Exception e) {
            Picasso.with(this)
                    .load(R.drawable.user_pic)
                    .into(ivPreview);
        }



        FloatingActionButton fab = (FloatingActionButton)view.findViewById(R.id.fab);
        fab.setVisibility(select ? View.VISIBLE : View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
                dialog.dismiss();
            }
        });

        try {
            YoYo.with(Techniques.BounceIn)
                    .duration(1500)
                    .playOn(fab);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //launch image picker to pick a single image
    private void selectImage() {
        new Picker.Builder(this, new CustomPickListener(), R.style.MIP)
                .setPickMode(Picker.PickMode.SINGLE_IMAGE)
                .build()
                .startActivity();
    }

    /**
     * The task is kept in a field so the progress dialog's cancel button can reach it.
     */
    private void uploadImage() {
        uploadFileToServer = new UploadFileToServer();
        uploadFileToServer.execute();
    }

    /**
     * This expects the server JSON to carry a boolean "error", a "message" and, on success, a
     * "filePath". A null message means the upload threw or returned a status other than 200.
     */
    private void showAlert(String message) {
        if(message != null) {
            //process message
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject(message);

                if(!jsonObject.getBoolean("error")) {
                    //put filepath to edit text
                    if(etPicture.getText() != null && etPicture.getText().toString().length() > 0) {
                        // The picture field holds a brace-wrapped, pipe-separated list of uploaded
                        // paths. For example, "{a.jpg}" plus "b.jpg" becomes "{a.jpg|b.jpg}".
                        // Every brace in the current text is stripped before rewrapping.
                        String currentPhotos = etPicture.getText().toString().replace("{", "").replace("}", "");
                        currentPhotos = "{" + currentPhotos + "|" + jsonObject.getString("filePath") + "}";
                        etPicture.setText(currentPhotos);
                    } else {
                        etPicture.setText("{" + jsonObject.getString("filePath") + "}");
                    }

                    Notification.toast(this, jsonObject.getString("message"));
                } else {
                    Notification.toast(this, jsonObject.getString("message"));
                }
            } catch (JSONException e) {
                //failed
                Notification.toast(this, "Processing failed. Try again");
            }
        } else {
            //failed
            Notification.toast(this, "Failed. Try again");
        }
    }

    private void startGroupsActivity(Account account) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(account.getPackageName(),
                "com.welrilix.blu_user.GroupsActivity"));
        startActivityForResult(intent, Constant.GroupsActivity.SELECT_GROUPS);
    }

    private void startMeGroupsActivity(Account account) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(account.getPackageName(),
                "com.welrilix.blu_user.MeGroupsActivity"));
        startActivityForResult(intent, Constant.MeGroupsActivity.SELECT_ME_GROUPS);
    }

    private void startPagesActivity(Account account) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(account.getPackageName(),
                "com.welrilix.blu_user.PagesActivity"));
        startActivityForResult(intent, Constant.PagesActivity.SELECT_PAGES);
    }

    //either post now or save post
    private void respondToFabClick() {
        post = getPostFromViews();

        if(Account.getListFromString(post.getCreator()) == null || Account.getListFromString(post.getCreator()).size() < 1 ||
                Account.getListFromString(post.getCreator()).get(0) == null) {
            Notification.toast(this, "No account selected");
            showChooseGraphEndpointDialog();
        } else if(!(post.getPost() != null && post.getPost().length() > 0) && !(post.getPostLink() != null && post.getPostLink().length() > 0)
                && !(post.getPostPicture() != null && post.getPostPicture().length() > 0)) {
            Notification.toast(this, "Fill at least one field");
        } else if(!(graphObjectList != null && graphObjectList.size() > 0) || graphObjectList.get(0) == null) {
            Notification.toast(this, "Select groups or pages");
        } else {
            showSpinPreviewDialog();
        }
    }

    //preview the spin syntax
    private void showSpinPreviewDialog() {
        // autoDismiss is off so NEXT can re-spin without closing the dialog. APPLY and EDIT
        // therefore dismiss it themselves.
        MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .autoDismiss(false)
                .title("Testing spin syntax")
                .customView(R.layout.custom_spin_syntax_preview, true)
                .positiveText("APPLY")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        showPostOrCommentDialog();
                    }
                })
                .negativeText("NEXT")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        spinNext();
                    }
                })
                .neutralText("EDIT")
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();

        View view = materialDialog.getCustomView();

        //initialise components
        llMessageSpin = (LinearLayout)view.findViewById(R.id.ll_message);
        llLinkDescriptionContentSpin = (LinearLayout)view.findViewById(R.id.ll_link_description_content);
        llWebLinkSpin = (LinearLayout)view.findViewById(R.id.ll_web_link);
        llPictureLinkSpin = (LinearLayout)view.findViewById(R.id.ll_picture_link);
        llPictureTitleSpin = (LinearLayout)view.findViewById(R.id.ll_picture_title);
        llPictureDescriptionSpin = (LinearLayout)view.findViewById(R.id.ll_picture_description);

        etPostSpin = (MaterialEditText)view.findViewById(R.id.et_post);
        etLinkSpin = (MaterialEditText)view.findViewById(R.id.et_post_link);
        etPictureSpin = (MaterialEditText)view.findViewById(R.id.et_post_picture);
        etNameSpin = (MaterialEditText)view.findViewById(R.id.et_post_name);
        etDescriptionSpin = (MaterialEditText)view.findViewById(R.id.et_post_description);
        etCaptionSpin = (MaterialEditText)view.findViewById(R.id.et_post_caption);

        etPictureSpin.addTextChangedListener(new CustomSpinTextWatcher());
        etLinkSpin.addTextChangedListener(new CustomSpinTextWatcher());

        ivSelectPhotoSpin = (ImageView) view.findViewById(R.id.iv_select_photo);
        ivPreviewLinkSpin = (ImageView)view.findViewById(R.id.iv_preview_link);

        fabSpin = (FloatingActionButton)view.findViewById(R.id.fab);

        // The preview shows spun variants of the stored text, and nothing typed or shown here is
        // written back into post. The post handed to the service still carries the unspun fields.
        etPostSpin.setText(Utils.spin(post.getPost()));
        etPictureSpin.setText(Utils.spin(post.getPostPicture()));
        etLinkSpin.setText(Utils.spin(post.getPostLink()));

        ivSelectPhotoSpin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(etPictureSpin.getText() != null && etPictureSpin.getText().toString().length() > 0)
                    showSelectImageDialog(etPictureSpin.getText().toString(), false);
            }
        });

        ivPreviewLinkSpin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(etLinkSpin.getText() != null && etLinkSpin.getText().toString().length() > 0)
                    previewLink(etLinkSpin.getText().toString());
            }
        });

        etNameSpin.setText(Utils.spin(post.getPostName()));
        etDescriptionSpin.setText(Utils.spin(post.getPostDescription()));
        etCaptionSpin.setText(Utils.spin(post.getPostCaption()));

        fabSpin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinNext();
            }
        });

        //manage post edit text fields
        switch(post.getPostType()) {
            case Post.POST_TYPE_TEXT:
                llWebLinkSpin.setVisibility(View.GONE);
                llPictureLinkSpin.setVisibility(View.GONE);
                break;
            case Post.POST_TYPE_PHOTO:
                llMessageSpin.setVisibility(View.GONE);
                llWebLinkSpin.setVisibility(View.GONE);

                etPictureSpin.setFloatingLabelText("Photo");
                etCaptionSpin.setFloatingLabelText("Photo Caption");

                llPictureTitleSpin.setVisibility(View.GONE);
                llPictureDescriptionSpin.setVisibility(View.GONE);
                break;
        }

        animateSpin();
    }

    /**
     * This requires the views assigned in showSpinPreviewDialog.
     */
    private void spinNext() {
        //initialise components
        etPostSpin.setText(Utils.spin(post.getPost()));
        etPictureSpin.setText(Utils.spin(post.getPostPicture()));
        etLinkSpin.setText(Utils.spin(post.getPostLink()));

        etNameSpin.setText(Utils.spin(post.getPostName()));
        etDescriptionSpin.setText(Utils.spin(post.getPostDescription()));
        etCaptionSpin.setText(Utils.spin(post.getPostCaption()));

        //manage post edit text fields
        switch(post.getPostType()) {
            case Post.POST_TYPE_TEXT:
                llWebLinkSpin.setVisibility(View.GONE);
                llPictureLinkSpin.setVisibility(View.GONE);
                break;
            case Post.POST_TYPE_PHOTO:
                llMessageSpin.setVisibility(View.GONE);
                llWebLinkSpin.setVisibility(View.GONE);

                etPictureSpin.setFloatingLabelText("Photo");
                etCaptionSpin.setFloatingLabelText("Photo Caption");

                llPictureTitleSpin.setVisibility(View.GONE);
                llPictureDescriptionSpin.setVisibility(View.GONE);
                break;
        }

        animateSpin();
    }

    //show option for post or comment
    private void showPostOrCommentDialog() {
        new MaterialDialog.Builder(this)
                .title("Select action")
                .items(new String[] {"Post", "Comment"})
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Index 1 is "Comment" and anything else means "Post". The choice is kept
                        // in the field so getPostFromViews copies it on every read.
                        if(which == 1) {
                            comment = true;
                            post.setComment(comment);
                        } else {
                            comment = false;
                            post.setComment(comment);
                        }

                        showTitleDialog();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The title must be 1 to 128 characters. The callback continues only on non-empty input.
     */
    private void showTitleDialog() {
        //enter title dialog
        new MaterialDialog.Builder(this)
                .title("Post title")
                .content("Enter descriptive title for your post")
                .inputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                .inputRangeRes(1, 128, R.color.red)
                .input("Morning marketing", post.getTitle() == null ? "" : post.getTitle(), true, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        if (input != null && input.length() > 0) {
                            post.setTitle(input.toString());
                            showStartServiceDialog();
                        }
                    }
                })
                .positiveText("OK")
                .negativeText("CANCEL")
                .show();
    }

    /**
     * The post is stored as a non-draft first, and the service starts only when the save returned
     * a non-zero id.
     */
    private void showStartServiceDialog() {
        if(Account.getListFromString(post.getCreator()) == null || Account.getListFromString(post.getCreator()).size() < 1 ||
                Account.getListFromString(post.getCreator()).get(0) == null) {
            Notification.toast(PostActivity.this, "No account selected");
        } else {
            // getPostFromViews reads the main editor views again. They still hold the unspun text,
            // so the creator and fields stay as typed.
            String name = Account.getListFromString(getPostFromViews().getCreator()).get(0).getUsername();
            new MaterialDialog.Builder(this)
                    .content(getResources().getString(R.string.app_name) + " will start posting to Facebook as " + name)
                    .positiveText(R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            long id = savePost(false);
                            if(id != 0) {
                                post.setId((int) id);
                                startPostService();
                            } else {
                                Notification.toast(PostActivity.this, "Saving failed. Try again");
                            }
                        }
                    })
                    .negativeText("EDIT")
                    .show();
        }
    }

    //hand the post over to the selected account's request service
    private void startPostService() {
        List<Post> posts = new ArrayList<>();
        posts.add(post);
        Notification.log("PostActivity isComment", "" + posts.get(0).isComment());
        if(isPackageInstalled(account.getPackageName())) {
            Intent intent = new Intent();
            intent.putExtra("require_feature", 2);
            intent.putExtra("is_group", isGroups ? Constant.PostService.GraphObjectType.TYPE_GROUP : Constant.PostService.GraphObjectType.TYPE_PAGE);
            // The comment flag chosen in showPostOrCommentDialog decides whether the service is
            // asked to post or to comment.
            intent.putExtra("request_type", post.isComment() ? Constant.PostService.RequestType.TYPE_COMMENT : Constant.PostService.RequestType.TYPE_POST);
            intent.putExtra("graph_objects", GraphObject.getListAsString(graphObjectList));
            intent.putExtra("posts", Post.getListAsString(posts));
            intent.setComponent(new ComponentName(account.getPackageName(),
                    "com.welrilix.blu_user.service.RequestService"));

            startService(intent);
            close();
        } else {
            Notification.toast(this, "Account not installed");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each matching result replaces both the target list and the account. Groups and admin
        // groups set isGroups to true; pages set it to false. Any other result code keeps the
        // previous selection, and data is read only on a match.
        if(requestCode == Constant.GroupsActivity.SELECT_GROUPS) {
            if(resultCode == Constant.GroupsActivity.SELECTED_GROUPS) {
                graphObjectList = GraphObject.getListFromString(data.getStringExtra("groups"));
                account = Account.getFromString(data.getStringExtra("account"));
                isGroups = true;
                updateUIStates();
            }
        } else if(requestCode == Constant.MeGroupsActivity.SELECT_ME_GROUPS) {
            if(resultCode == Constant.MeGroupsActivity.SELECTED_ME_GROUPS) {
                graphObjectList = GraphObject.getListFromString(data.getStringExtra("me_groups"));
                account = Account.getFromString(data.getStringExtra("account"));
                isGroups = true;
                updateUIStates();
            }
        } else if(requestCode == Constant.PagesActivity.SELECT_PAGES) {
            if(resultCode == Constant.PagesActivity.SELECTED_PAGES) {
                graphObjectList = GraphObject.getListFromString(data.getStringExtra("pages"));
                account = Account.getFromString(data.getStringExtra("account"));
                isGroups = false;
                updateUIStates();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        animateFab();
        updateUIStates();
        // This receiver is registered only while the activity is resumed, so replies sent while
        // paused are missed. The initialiseAccounts call below asks every installed account again
        // on each resume.
        registerReceiver(communicationReceiver, new IntentFilter("com.welrilix.blu.action.COMMUNICATION"));
        initialiseAccounts();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(communicationReceiver);
    }

    @Override
    public void onBackPressed() {
        // Leaving with any message, link or picture offers to save a draft first; an empty post
        // leaves directly.
        post = getPostFromViews();

        if(post.getPost() != null && post.getPost().length() > 0 ||
                post.getPostLink() != null && post.getPostLink().length() > 0 ||
                post.getPostPicture() != null && post.getPostPicture().length() > 0) {
            showSavePostDialog();
        } else {
            super.onBackPressed();
        }
    }

    //save post as draft dialog
    private void showSavePostDialog() {
        // YES saves the post as a draft under the entered title and closes. NO closes without
        // saving, and CANCEL stays on the screen.
        new MaterialDialog.Builder(this)
                .title("Save draft")
                .content("Enter descriptive title for your post draft")
                .inputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                .inputRangeRes(1, 128, R.color.red)
                .input("Morning marketing", post.getTitle() == null ? "" : post.getTitle(), true, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        if (input != null && input.length() > 0) {
                            post.setTitle(input.toString());
                            long id = savePost(true);

                            if (id != 0) {
                                post.setId((int) id);
                                Notification.toast(PostActivity.this, "Saved");

                                close();
                            } else {
                                Notification.toast(PostActivity.this, "Unable to save. Try again");
                            }
                        }
                    }
                })
                .positiveText("YES")
                .negativeText("NO")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        close();
                    }
                })
                .neutralText("CANCEL")
                .show();

    }

    private void close() {
        finish();
    }

    private class CustomPickListener implements Picker.PickListener {
        @Override
        public void onPickedSuccessfully(ArrayList<ImageEntry> images){
            // In single-image pick mode, the first entry is the chosen image.
            filePath = images.get(0).path;

            uploadImage();
        }

        @Override
        public void onCancel(){

        }
    }

    //for text change notification
    private class CustomTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The description block is shown while either the link or the picture is non-empty,
            // and hidden when both are empty.
            if((etLink.getText() != null && etLink.getText().toString().length() > 0) || (etPicture.getText() != null &&
                    etPicture.getText().toString().length() > 0)) {
                llLinkDescriptionContent.setVisibility(View.VISIBLE);
            } else {
                llLinkDescriptionContent.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    //for text change notification
    private class CustomSpinTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if((etLinkSpin.getText() != null && etLinkSpin.getText().toString().length() > 0) || (etPictureSpin.getText() != null &&
                    etPictureSpin.getText().toString().length() > 0)) {
                llLinkDescriptionContentSpin.setVisibility(View.VISIBLE);
            } else {
                llLinkDescriptionContentSpin.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    //upload the picked image to the server and add its path to the picture field
    private class UploadFileToServer extends AsyncTask<Void, Integer, String> {
        /**
         * The dialog cannot be dismissed with back. Its CANCEL button cancels the task and allows
         * interruption.
         */
        @Override
        protected void onPreExecute() {
            // setting progress bar to zero
            progressBar = new MaterialDialog.Builder(PostActivity.this)
                    .content("Processing...")
                    .progress(false, 100)
                    .cancelable(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            uploadFileToServer.cancel(true);
                        }
                    })
                    .positiveText("CANCEL")
                    .show();
            progressBar.setProgress(0);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Making progress bar visible
            progressBar.show();

            // updating progress bar value
            progressBar.setProgress(progress[0]);
        }

        @Override
        protected String doInBackground(Void... params) {
            return uploadFile();
        }

        @SuppressWarnings("deprecation")
        private String uploadFile() {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(Config.url(Config.FILE_UPLOAD_URL));

            String responseString = null;
            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {
                            @Override
                            public void transferred(long num) {
                                // Float division keeps the percentage from truncating to 0 for
                                // partial transfers. For example, 50000 of 200000 bytes gives 25.
                                // totalSize is set before the request runs, so it already holds
                                // the body length when this is called.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });

                File sourceFile = new File(filePath);

                // Adding file data to http body
                entity.addPart("image", new FileBody(sourceFile));

                // Extra parameters if you want to pass to server
                entity.addPart("validationCode", new StringBody("VALIDATION_CODE"));
                entity.addPart("fileId", new StringBody(PostActivity.this.getResources().getString(R.string.version_upload)));

                // This must be set before execute, because the progress listener divides by it
                // during the transfer.
                totalSize = entity.getContentLength();
                httppost.setEntity(entity);

                // Making server call
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();

                int statusCode = response.getStatusLine().getStatusCode();
                // Only a 200 response yields a body. Any other status, and any protocol or IO
                // error, returns null, and showAlert turns that into a failure toast.
                if (statusCode == 200) {
                    // Server response
                    responseString = EntityUtils.toString(r_entity);
                } else {
                    responseString = null;
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.dismiss();

            showAlert(result);
            super.onPostExecute(result);
        }
    }

    /**
     * Installed accounts open the matching picker activity. For anything else, a dialog offers
     * installation, and its action only ever installs.
     */
    private class CustomOnItemClickListener implements AdapterView.OnItemClickListener {
        private int selection = 0;

        public CustomOnItemClickListener(int selection) {
            this.selection = selection;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            if(accounts.get(position).isInstalled() && isPackageInstalled(accounts.get(position).getPackageName())) {
                switch (selection) {
                    case 0:
                        startGroupsActivity(accounts.get(position));
                        break;
                    case 1:
                        startMeGroupsActivity(accounts.get(position));
                        break;
                    case 2:
                        startPagesActivity(accounts.get(position));
                        break;
                }
            } else {
                new MaterialDialog.Builder(PostActivity.this)
                        .title((accounts.get(position).isInstalled() && isPackageInstalled(accounts.get(position).getPackageName())) ?
                                "OPEN" : "INSTALL")
                        .content((accounts.get(position).isInstalled() && isPackageInstalled(accounts.get(position).getPackageName())) ?
                                "Open and manage " + accounts.get(position).getUsername() : "Install this account")
                        .positiveText((accounts.get(position).isInstalled() && isPackageInstalled(accounts.get(position).getPackageName())) ?
                                "OPEN" : "INSTALL")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // This is checked again on tap because the package may have been
                                // installed while the dialog was open.
                                if(!accounts.get(position).isInstalled() || !isPackageInstalled(accounts.get(position).getPackageName()))
                                    installAccount(accounts.get(position));
                            }
                        })
                        .show();
            }

            // The accounts dialog is dismissed in both branches.
            accountsDialog.dismiss();
        }
    }
}
