/*
 * Drives the flashlight screen. onCreate sets up the singletons and crash handler, binds the views
 * and restores the saved switches from PreferenceStore. It then asks for the camera permission;
 * once that is granted it initialises the camera and, if an accelerometer exists, starts
 * TapLampService. The lamp, strobe and auto buttons each flip a field and write a preference,
 * using the same keys that NotificationIntentReceiver reads. All torch changes go through the
 * static setFlashlight, which posts to the main looper. The static strobing flag is shared between
 * the UI thread and the strobe thread, and NotificationIntentReceiver clears it too.
 */
package com.renlaro.taplamp;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.renlaro.taplamp.tools.CrashHandler;
import com.renlaro.taplamp.a.SoundPlayer;
import com.renlaro.taplamp.b.Logger;
import com.renlaro.taplamp.c.PreferenceStore;
import com.renlaro.taplamp.c.ResourceHelper;
import com.renlaro.taplamp.d.VibrationHelper;
import com.renlaro.taplamp.services.TapLampService;

import java.util.List;

public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Volatile because the strobe thread's loop reads it while the UI thread and
     * NotificationIntentReceiver.stopStrobing write it; clearing it ends the loop after the
     * current sleep.
     */
    public static volatile boolean strobing;
    /**
     * Static copies of the saved settings, loaded in setupControls and changed by the settings
     * checkboxes; applySettings passes beepEnabled on to the sound and vibration helpers.
     */
    public static boolean notificationsEnabled = true;
    public static boolean beepEnabled = true;

    private Button autoButton, strobeButton;
    /**
     * Legacy camera used below API 23; it stays open while the torch is on and is released and
     * nulled when turned off, so the next "on" reopens it.
     */
    private static Camera camera;
    private static CameraManager cameraManager;
    /**
     * Stays empty until initCamera finds a camera; while empty, setTorch does nothing.
     */
    private static String cameraId = "";

    private Logger logger = null;
    private Context context = null;
    /**
     * Matched against the request code in onRequestPermissionsResult to recognise the camera
     * request.
     */
    private int cameraRequestCode = 101;
    /**
     * Multiplied by 1000 to give the 3000 ms wait before the permission is asked for again.
     */
    private int retryDelaySeconds = 3;
    private ResourceHelper resources = null;
    private PreferenceStore prefs = null;
    private SeekBar strobeSeekBar = null;

    private Button lampButton = null;
    private TextView autoLabel = null;
    /**
     * Overwritten from the preferences in setupControls before any button uses it.
     */
    private boolean autoEnabled = true;
    /**
     * Not restored from the preferences; it starts false for each new activity and onStop resets
     * it.
     */
    private boolean strobeEnabled = false;
    private volatile Thread strobeThread = null; //The running strobe thread, set by startStrobe
    private Intent serviceIntent = null;
    private boolean lampEnabled = false; //Lamp state, loaded from and saved to the preferences
    private AdView adView = null;


    /**
     * Interruption is swallowed; the strobe loops stop only through their flags, not through
     * Thread.interrupt.
     */
    private void sleep(long milis){
        try {
            Thread.sleep(milis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Only acts on API 23 and later and picks the first id the CameraManager lists. If the list is
     * empty or the call throws, the exception is caught and cameraId stays empty, which makes
     * setTorch a no-op.
     */
    public static void initCamera(CameraManager cm){
        if (Build.VERSION.SDK_INT >= 23) {
            cameraManager = cm;
            try {
                String[] cameraList = cameraManager.getCameraIdList();
                cameraId = cameraList[0];
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans the running services and compares class names. A NullPointerException while asking the
     * ActivityManager is caught and treated as "not running", so the caller then starts the
     * service.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    logger.log("isMyServiceRunning?" + true);
                    return true;
                }
            }
        }
        catch (NullPointerException ex){
            logger.log("Error getting service info " + ex);
        }
        logger.log("isMyServiceRunning?" + false);
        return false;
    }

    /**
     * Can be called from any thread, including the strobe threads, because the work is posted to
     * the main looper with the requested state captured. API 23 and later go through setTorch;
     * older devices drive the legacy Camera directly.
     */
    public static void setFlashlight(final boolean state) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 23) {
                    setTorch(state);
                } else {
                    try{
                        // Opens camera 0 lazily. If opening fails, the request is logged and
                        // dropped, so the torch state is left unchanged.
                        if (camera == null) {
                            try {
                                camera = Camera.open(0);
                            } catch (Exception ex) {
                                Logger.getInstance().log("Failed to get camera " + ex);
                                return;
                            }
                        }
                        Camera.Parameters params = camera.getParameters();
                        if(state) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            camera.setParameters(params);
                            // On the legacy API the torch flash mode takes effect only while a
                            // preview is running, so preview is started right after the parameters
                            // are set.
                            camera.startPreview();
                        }
                        else{
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            camera.setParameters(params);
                            camera.stopPreview();
                            // Releasing and nulling on "off" frees the camera for other apps. It
                            // also means an "off" with no open camera first opens camera 0 and
                            // then releases it.
                            camera.release();
                            camera = null;
                        }
                    }
                    catch(RuntimeException e){
                        Logger.getInstance().log("Camera Error. Failed to Open. Error: " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Needs both cameraId and cameraManager, which only initCamera sets. Before the permission is
     * granted, requests are silently ignored.
     */
    public static void setTorch(boolean state) {
        if (!cameraId.equalsIgnoreCase("")) {
            if (cameraManager == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= 23) {
                try {
                    if (state) {
                        cameraManager.setTorchMode(cameraId, true);
                    } else {
                        cameraManager.setTorchMode(cameraId, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Must run first in onCreate. It sets the layout that bindViews searches with findViewById,
     * and it fills context, logger, resources and prefs, which every later step uses.
     */
    private void initServices(){

        this.context = this;//Initialises the Context
        setContentView(R.layout.activity_main);//Initializes the view
        this.logger = Logger.getInstance();//Get The Logger
        this.resources = ResourceHelper.getInstance();//Initializes the resource file
        this.prefs = PreferenceStore.getInstance(context);

        //Install the crash handler
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

    }

    //Bind resources to varibales
    private void bindViews(){

        // Runs after setContentView in initServices; the toolbar title takes the accent colour
        // before the toolbar becomes the action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);    //Get Actionbar
        toolbar.setTitleTextColor(resources.getColor(R.color.colorAccent, context));
        this.setSupportActionBar(toolbar);
        this.strobeSeekBar = (SeekBar) findViewById(R.id.SL_Strobe);    //Get Seekbar which controls the strobe speed
        this.autoButton = (Button) findViewById(R.id.B_TapOn);    //Auto button
        this.strobeButton = (Button) findViewById(R.id.B_StrobeOn);    //strobe lamp button
        this.lampButton = (Button) findViewById(R.id.B_lamp);
        this.autoLabel = (TextView) findViewById(R.id.T_auto);

    }

    /**
     * Reads the saved settings into the static fields and into TapLampService.shakeThreshold
     * (default 0.3). It then styles every button from the restored state and attaches the click
     * handlers.
     */
    private void setupControls(){

        beepEnabled = prefs.getBoolean("Tap Lamp Beep And Vibrate",true);
        notificationsEnabled = prefs.getBoolean("Tap Lamp Notifications",true);
        TapLampService.shakeThreshold = prefs.getFloat("Tap Lamp sens",0.3f);

        //Apply the beep and vibrate preference
        applySettings();

        //seek bar
        this.strobeSeekBar.setMax(10);    //Set seek bar max value
        // Strobe speed runs from 0 to 10 with a default of 3; startStrobe turns this value into a
        // delay between torch toggles.
        this.strobeSeekBar.setProgress(prefs.getInt("Tap Lamp Strobe Val",3));    //Get and set user preferences
        // Writing true before the read at the auto-state line means that read always returns true,
        // so auto mode is on at each start.
        prefs.putBoolean(true, "Tap Lamp Service State"); //Turns the auto feature on at every start

        // Each change is saved at once, and the strobe loops read the value again on every cycle,
        // so moving the bar changes the speed of a strobe that is already running.
        strobeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                prefs.putInt(i, "Tap Lamp Strobe Val");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        //Checks user preferences for Auto feature and initializes the interface
        this.autoEnabled = prefs.getBoolean("Tap Lamp Service State",true);
        this.lampEnabled = prefs.getBoolean("Tap Lamp Lamp State",false);
        // In a fresh activity strobeEnabled is still false here, so the unpressed style is the one
        // applied.
        if (this.strobeEnabled) {
            this.strobeButton.setText(resources.getString(R.string.strobe, context));
            this.strobeButton.setTextColor(resources.getColor(R.color.colorPrimaryDark, context));
            this.strobeButton.setBackground(resources.getDrawable(R.drawable.tsp_button_back_pressed, context));
        }
        else {
            this.strobeButton.setText(resources.getString(R.string.strobe, context));
            this.strobeButton.setTextColor(resources.getColor(R.color.colorAccent, context));
            this.strobeButton.setBackground(resources.getDrawable(R.drawable.tsp_button_background, context));
        }
        if (this.autoEnabled) {
            this.autoButton.setText(resources.getString(R.string.auto, context));
            this.autoButton.setTextColor(resources.getColor(R.color.colorPrimaryDark, context));
            this.autoLabel.setText("AUTO");
            this.autoButton.setBackground(resources.getDrawable(R.drawable.tsp_button_back_pressed, context));
        }
        else {
            this.autoButton.setText(resources.getString(R.string.auto, context));
            this.autoButton.setTextColor(resources.getColor(R.color.colorAccent, context));
            this.autoLabel.setText("");
            this.autoButton.setBackground(resources.getDrawable(R.drawable.tsp_button_background, context));
        }
        // Only the button look is restored here; the torch is not switched on to match the saved
        // lamp state.
        if(this.lampEnabled){
            this.lampButton.setTextColor(resources.getColor(R.color.colorPrimaryDark, context));
            this.lampButton.setBackground(resources.getDrawable(R.drawable.tsp_button_back_pressed, context));
        }
        else{
            this.lampButton.setTextColor(resources.getColor(R.color.colorAccent, context));
            this.lampButton.setBackground(resources.getDrawable(R.drawable.tsp_button_background, context));
        }

        //Hook into the auto button to start or stop the auto shake detecting
        this.autoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Turning auto on saves the state and starts TapLampService if it is not running.
                // Turning it off only writes the preference; the service is not stopped here.
                autoEnabled = !autoEnabled; //Switch the auto enabled flag
                if (autoEnabled) {
                    autoButton.setText(resources.getString(R.string.auto, context));
                    autoLabel.setText("AUTO");
                    autoButton.setTextColor(resources.getColor(R.color.colorPrimaryDark, context));
                    autoButton.setBackground(resources.getDrawable(R.drawable.tsp_button_back_pressed, context));
                    prefs.putBoolean(true, "Tap Lamp Service State");
                    serviceIntent =  new Intent(context, TapLampService.class );
                    if(!isServiceRunning(TapLampService.class))
                        startService(serviceIntent);
                    Toast.makeText(context, resources.getString(R.string.shake_service_turned_on, context), Toast.LENGTH_LONG).show();
                } else {
                    autoButton.setText(resources.getString(R.string.auto, context));
                    autoLabel.setText("");
                    autoButton.setTextColor(resources.getColor(R.color.colorAccent, context));
                    autoButton.setBackground(resources.getDrawable(R.drawable.tsp_button_background, context));
                    prefs.putBoolean(false, "Tap Lamp Service State");
                    Toast.makeText(context, resources.getString(R.string.shake_service_turned_off, context), Toast.LENGTH_LONG).show();
                }

            }
        });

        //Hook to the strobe lamp button
        this.strobeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignored while a strobe started from the notification is running, so two threads
                // never toggle the torch at the same time.
                if(NotificationIntentReceiver.strobing)
                    return;
                strobeEnabled = !strobeEnabled;

                if (strobeEnabled) {
                    prefs.putBoolean(true, "Tap Lamp Strobe State");//Saves the user preference
                    strobeButton.setText(resources.getString(R.string.strobe, context));
                    strobeButton.setTextColor(resources.getColor(R.color.colorPrimaryDark, context));
                    strobeButton.setBackground(resources.getDrawable(R.drawable.tsp_button_back_pressed, context));
                        // Set before the thread starts so that a quick second tap, or
                        // NotificationIntentReceiver, sees strobing at once.
                        strobing = true;
                        startStrobe();
                } else {
                    prefs.putBoolean(false, "Tap Lamp Strobe State");
                    strobeButton.setText(resources.getString(R.string.strobe, context));
                    strobeButton.setTextColor(resources.getColor(R.color.colorAccent, context));
                    strobeButton.setBackground(resources.getDrawable(R.drawable.tsp_button_background, context));
                    // stopStrobe only clears the flags. The thread exits after its current sleep
                    // (350 to 850 ms) and then turns the torch off. The extra "off" 500 ms later
                    // covers a toggle that had already been posted as "on".
                    stopStrobe();
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            setFlashlight(false);
                        }
                    };     Handler han = new Handler(Looper.getMainLooper());
                    // The 500 ms delay queues this "off" after any toggle the strobe thread posts
                    // before it notices the cleared flag.
                    han.postDelayed(run, 500);
                }

            }
        });

        this.lampButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The lamp toggle saves its state with the same key NotificationIntentReceiver
                // flips, so the notification and the screen stay in step.
                lampEnabled = !lampEnabled;
                if(!lampEnabled){
                    prefs.putBoolean(false, "Tap Lamp Lamp State");
                    lampButton.setTextColor(resources.getColor(R.color.colorAccent, context));
                    lampButton.setBackground(resources.getDrawable(R.drawable.tsp_button_background, context));
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            setFlashlight(false);
                        }
                    };     Handler han = new Handler(Looper.getMainLooper());
                    // "Off" is delayed 300 ms. "On" below happens at once through setFlashlight.
                    han.postDelayed(run, 300);

                }
                else{
                    prefs.putBoolean(true, "Tap Lamp Lamp State");
                    lampButton.setTextColor(resources.getColor(R.color.colorPrimaryDark, context));
                    lampButton.setBackground(resources.getDrawable(R.drawable.tsp_button_back_pressed, context));
                    setFlashlight(true);
                }



            }
        });

    }

    /**
     * Checks for the flash light and starts the shake service if it exists
     */
    private void checkFlashAndStart(){

        //Check if flash light is available
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // display error
            Toast.makeText(context, "No flashlight found on your phone! Sorry.", Toast.LENGTH_LONG).show();
            // Without a camera flash the activity closes; the return skips starting the service.
            finish();
            return;
        }

        // The shake service needs an accelerometer. The running check happens now, but the start
        // is delayed 2000 ms on the current looper.
        if(hasAccelerometer()){
        serviceIntent =  new Intent(context, TapLampService.class );
        if(!isServiceRunning(TapLampService.class)) {
             Handler han = new Handler(Looper.myLooper());
            han.postDelayed(new Runnable() {
            @Override
            public void run() {
                startService(serviceIntent);
            }
        },2000);
        }
        }
        else{
            Toast.makeText(context,"Since accelerometer sensor is not available in your phone" +
                    " this app cannot run automatically , However the flash light can be turned on manually", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Lists all sensors, logs each one and returns true at the first accelerometer. A null list or
     * no match returns false.
     */
    private boolean hasAccelerometer(){

        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);

        if(sensorList == null)
            return false;

        for(int i = 0 ; i < sensorList.size() ; i++) {
            logger.log(sensorList.get(i).toString());
            if (sensorList.get(i).getType() == Sensor.TYPE_ACCELEROMETER) {
                return true;
             }
        }

        return false;

    }

    /**
     * Requests Camera permission to the user
     */
    private void requestCameraPermission() {
        // If the permission is missing, a toast explains why and the system prompt is shown; the
        // answer arrives in onRequestPermissionsResult, which runs the same camera setup. If it is
        // already granted, setup runs here.
        int result = ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA);
        if(result != PackageManager.PERMISSION_GRANTED)
        {
            logger.log("No Camera permission exists");
            Toast.makeText(context, "Flash light tool comes with camera so we need the cammera permission" ,Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    cameraRequestCode);
        }
        else
        {
            logger.log("Camera permission exists");
            // The CameraManager is taken from the application context, so the static field does
            // not hold this activity.
            if(Build.VERSION.SDK_INT >= 23)
                initCamera((CameraManager) TL_Application.getInstance().getApplicationContext().getSystemService(CAMERA_SERVICE));
            checkFlashAndStart();
        }

    }

    /**
     * Shows app information to the user
     */
    private void showInformation(){

        // Loads the bundled information page with JavaScript enabled into the WebView. A plain
        // WebViewClient keeps link navigation inside the view.
        WebView webView = (WebView) findViewById(R.id.WV_information);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:android_asset/" + "information.html");

        // The information panel is shown and the settings panel is GONE. Its own button later
        // hides it with INVISIBLE, which keeps its space in the layout.
        final LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout4);
        layout.setVisibility(View.VISIBLE);
        //Hide other layout
        findViewById(R.id.linearLayout5).setVisibility(View.GONE);

        //Hookup the button to hide the info page
        Button voila = (Button) findViewById(R.id.B_voila);
        voila.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Shows the settings panel and hides the information panel. The checkboxes are set from the
     * static flags before new listeners are attached. Each call attaches fresh listeners to the
     * same views.
     */
    private void showSettings(){

        //Get UI Elements
        final LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout5);
        findViewById(R.id.linearLayout4).setVisibility(View.GONE); //Hide other layout
        layout.setVisibility(View.VISIBLE);

        final CheckBox notiBox = (CheckBox) findViewById(R.id.CB_NotiTool);
        final CheckBox beepBox = (CheckBox) findViewById(R.id.CB_beep);
        //Bind the current preferences
        notiBox.setChecked(notificationsEnabled);
        beepBox.setChecked(beepEnabled);

        //Get Notifications checker
        notiBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves the choice, then shows the service notification at once or cancels
                // notification 121 after 500 ms.
                prefs.putBoolean(isChecked,"Tap Lamp Notifications");
                notificationsEnabled = isChecked;
                if(isChecked) {
                    TapLampService.showNotification();
                }else{
                    Handler han = new Handler(Looper.getMainLooper());
                    han.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TapLampService.cancelNotification(121);
                        }
                    },500);
                }
            }
        });

        beepBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The same flag controls both beeping and vibrating, through applySettings.
                prefs.putBoolean(isChecked,"Tap Lamp Beep And Vibrate");
                beepEnabled = isChecked;
                applySettings();
            }
        });

        //Hookup the done button to hide the settings page
        Button doneButton = (Button) findViewById(R.id.B_SDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.setVisibility(View.INVISIBLE);
            }
        });

        //User preferences for sensitivity
        SeekBar sens_seekbar = (SeekBar) findViewById(R.id.SL_Sens);

        // Sensitivity has 21 steps that map to shakeThreshold = step / 20, from 0.0 to 1.0. For
        // example, the default 0.3 shows as step 6 and step 10 gives 0.5.
        sens_seekbar.setMax(20);
        // The cast truncates, so a saved threshold between two steps shows at the lower step.
        sens_seekbar.setProgress((int)(20 * TapLampService.shakeThreshold));
        sens_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // The threshold changes live while dragging, but it is saved only when the drag
                // ends.
                TapLampService.shakeThreshold = (float)i / 20;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                prefs.putFloat(TapLampService.shakeThreshold, "Tap Lamp sens");
            }
        });

    }

    /**
     * Initialises the ads SDK with the app id from the string resources and loads a banner into
     * adView; the lifecycle methods pause it.
     */
    private void setupAds(){
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    /**
     * Enables or disables the sound and vibration according to the preference
     */
    private void applySettings(){

        // Sound and vibration are switched on or off together, through the enabled field of each
        // singleton.
        SoundPlayer.getInstance().enabled = beepEnabled;
        VibrationHelper.getInstance().enabled = beepEnabled;

    }

    /**
     * Starts the thread that toggles the torch while strobing
     */
    public void startStrobe(){

        // Each pass reads the saved speed, sleeps (value × 50 + 350) ms and flips the torch. The
        // default 3 gives 500 ms; the range is 350 to 850 ms. The loop runs only while strobing is
        // set and this thread is still strobeThread, so starting a new strobe makes an older
        // thread exit. A final "off" follows the loop.
        Runnable torchTogger = new Runnable() {
            @Override
            public void run() {
                strobing = true;
                boolean toggle = false;
                while(strobing && strobeThread == Thread.currentThread()) {
                    int strobeInterval = prefs.getInt("Tap Lamp Strobe Val",3);
                    strobeInterval = (strobeInterval * 50 ) + 350;
                    sleep(strobeInterval);
                    toggle = !toggle;
                    if(toggle) {
                        setFlashlight(true);
                    }
                    else{
                        setFlashlight(false);
                    }
                }
                setFlashlight(false);
            }
        };

        // strobeThread is assigned before start() so that the identity check passes on the first
        // pass of the loop.
        strobeThread = new Thread(torchTogger);
        strobeThread.start();

    }

    /**
     * Clears this activity's flag and the receiver's flag, so both strobe loops finish after their
     * current sleep.
     */
    public void stopStrobe(){
        strobing = false;
        NotificationIntentReceiver.strobing = false;
    }

    /* Activity Overriding Code, Code Blew this will be called by the android run time */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initServices sets the layout and helpers, bindViews finds the views,
        // setupControls uses them, and only then are the permission and ads handled.
        super.onCreate(savedInstanceState);

        initServices();
        bindViews();
        setupControls();
        requestCameraPermission();
        setupAds();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        // The banner is paused rather than destroyed when the activity goes away.
        if(adView != null)
            adView.pause();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The information and settings panels are shown inside this activity; these items return
        // false after showing the panel, and other ids go to the superclass.
        if (id == R.id.info) {
            showInformation();  //Shows information to the user
            return false;
        }

        if (id == R.id.settings) {
            showSettings();
            return false;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause(){
        super.onPause();

        if(adView != null)
            adView.pause();

    }

    /**
     * Callback by the android run time upon receiving permission or deny
     * @param requestCode Code of the request
     * @param permissions Permission string
     * @param grantResults Results for grant
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When granted, this runs the same camera setup and service start as the granted branch of
        // requestCameraPermission. When refused, it asks again after 3000 ms, but only while the
        // system would still show a rationale, which stops once the user has chosen not to be
        // asked again.
        if(requestCode == cameraRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initCamera((CameraManager) TL_Application.getInstance().getApplicationContext().getSystemService(CAMERA_SERVICE));
                checkFlashAndStart();
                Toast.makeText(context, "Tap Lamp started successfully!", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Tap Lamp requires the camera(Flash light) permission to turn on/off the Flash light , So please provide the permission.", Toast.LENGTH_LONG).show();
                Handler han = new Handler(Looper.getMainLooper());
                han.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.CAMERA))
                            requestCameraPermission();
                    }
                }, retryDelaySeconds * 1000);
            }
        }
    }

   @Override
    protected void onStop(){

        super.onStop();

        // Leaving the screen stops a running strobe and resets strobeEnabled so the next tap
        // starts one. The button's pressed style is not reset here.
        stopStrobe();
        strobeEnabled = false;

        if(adView != null)
            adView.pause();

    }

}
