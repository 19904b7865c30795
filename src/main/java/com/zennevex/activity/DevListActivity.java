/*
 * Shows the devices of one category in a grid, then sends a tap to that device's control screen
 * and a long press to its info screen. BuildIntent stores a numeric device type and a product-id
 * string as extras, and onCreate reads them back before it wires the views and attaches the
 * adapter. On every onResume, RefreshDevList points mDevList, mapList and the two per-position
 * product-id lists at lists held by the UserInfo and AuthorizeInfo singletons, then asks the
 * adapter to redraw. getView fills each cell and stores the device object as the cell's tag. The
 * tap listener reads that tag and the row's Privilege and ShareStatus values at the same position,
 * so mDevList and mapList must line up index by index. A non-empty product id switches both the
 * cell filling and the tap routing from numeric-type mode to product-id mode.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.zennevex.heater.HeaterActivity;
import com.zennevex.heater.HeaterInfoActivity;
import com.zennevex.heater.HeaterSgActivity;
import com.zennevex.heater.HeaterSgInfoActivity;
import com.zennevex.ifishtank.GviMyDevView;
import com.zennevex.ifishtank.IFishTankActivity;
import com.zennevex.ifishtank.IFishTankInfoActivity;
import com.zennevex.ifishtank.R;
import com.zennevex.ipcamera.IpCameraInfoActivity;
import com.zennevex.ipcamera.IpCameraLiveViewActivity;
import com.zennevex.light.LightActivity;
import com.zennevex.light.LightInfoActivity;
import com.zennevex.outlet.OutletActivity;
import com.zennevex.outlet.OutletInfoActivity;
import com.zennevex.oxygenpump.OxygenPumpHjActivity;
import com.zennevex.oxygenpump.OxygenPumpHjInfoActivity;
import com.zennevex.oxygenpump.OxygenPumpHzActivity;
import com.zennevex.oxygenpump.OxygenPumpHzInfoActivity;
import com.zennevex.utils.ToastUtils;
import com.zennevex.waterpump.WaterPumpActivity;
import com.zennevex.waterpump.WaterPumpHvActivity;
import com.zennevex.waterpump.WaterPumpInfoActivity;
import com.zennevex.wavepump.WavePumpActivity;
import com.zennevex.wavepump.WavePumpInfoActivity;
import com.daltenix.Account.AuthorizeInfo;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Activity that owns the device grid. After RefreshDevList has run, its list fields refer to the
 * lists held by the UserInfo and AuthorizeInfo singletons, and the inner adapter reads those
 * fields directly.
 */
public class DevListActivity extends Activity implements View.OnClickListener {

    /**
     * Set in ViewInit. onCreate must call ViewInit before it attaches the adapter, or setAdapter
     * would be called on null.
     */
    GridView mGridView = null;
    /**
     * Created in onCreate. RefreshDevList and mHandler call notifyDataSetChanged on it, so neither
     * may run before onCreate has finished.
     */
    GridViewAdapter mGridViewAdpter;
    /**
     * Raw list of device objects, one per grid cell. It starts empty, so the grid shows nothing
     * until RefreshDevList replaces the reference with one of the UserInfo lists.
     */
    List mDevList = new ArrayList();
    /**
     * Numeric category from the "DevType" extra. RefreshDevList, the long-press listener and
     * device-list mode in both the tap listener and getView switch on it, using the numbers 1 to
     * 10.
     */
    int mDevType;
    /**
     * Product-id string from the "dev_productid" extra. When it is empty, the tap listener and
     * getView switch on mDevType instead of on this string.
     */
    String mProductid;
    /**
     * One map per grid position, read with the keys "Privilege" and "ShareStatus". Position n here
     * describes the device at position n in mDevList.
     */
    List<Map<String,Integer>> mapList = new ArrayList<Map<String,Integer>>();
    /**
     * Per-position product ids for oxygen pumps. RefreshDevList fills it only for mDevType 8, and
     * product-id case 6 of the tap listener reads it to choose between the Hj and Hz screens.
     */
    List<String> oxyPid = new ArrayList<>();
    /**
     * Per-position product ids for heaters. RefreshDevList fills it only for mDevType 5, and
     * product-id case 3 of the tap listener reads it to choose between the Heater and HeaterSg
     * screens.
     */
    List<String> heaterPid = new ArrayList<>();

    public DevListActivity() {
    }

    /**
     * Builds the launch intent for this activity. devType goes under "DevType" and productid under
     * "dev_productid"; an empty productid selects numeric-type mode in this class.
     */
    public static Intent BuildIntent(Context context, int devType, String productid) {
        Intent intent = new Intent(context, DevListActivity.class);
        intent.putExtra("DevType", devType);
        intent.putExtra("dev_productid", productid);
        return intent;
    }

    /**
     * Copies the two launch extras into fields. If "DevType" is missing, mDevType becomes 1, which
     * this class treats as the aquarium category.
     */
    private void GetIntent() {
        mDevType = getIntent().getIntExtra("DevType", 1);
        mProductid = getIntent().getStringExtra("dev_productid");
    }

    /**
     * The order of steps matters. GetIntent must come first because the listeners and getView read
     * mDevType and mProductid. ViewInit must come before the adapter because it assigns mGridView.
     * The list itself is loaded later, in onResume.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devlist);
        GetIntent();

        ViewInit();

        // The adapter keeps no copy of the data; it reads mDevList and mapList from the outer
        // activity each time it is asked.
        mGridViewAdpter = new GridViewAdapter(this);
        mGridView.setAdapter(mGridViewAdpter);
    }

    /**
     * Reloads the list every time the activity comes to the foreground, including when the user
     * returns from a device or info screen started here. Changes made to the singleton lists while
     * away show up then.
     */
    public void onResume() {
        super.onResume();
        RefreshDevList();
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Wires the back button, the image-library button and both grid listeners. It must run after
     * setContentView so that findViewById can find these ids.
     */
    void ViewInit() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Opens the system image viewer through ACTION_VIEW on the internal media images content
        // URI. RefreshDevList makes this button visible for mDevType 2.
        findViewById(R.id.Library).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/internal/images/media"));
                startActivity(it);
            }
        });
        // The layout must hold a GridView with this id, or the cast fails.
        mGridView = (GridView) findViewById(R.id.GridView);
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));//去除GridView的黄色边框，点击时黄色边框消失
        // Tap handling has two modes. A non-empty mProductid maps the string to a local index from
        // 0 to 9, and an empty one switches on mDevType. In both modes the device comes from the
        // tapped cell's tag and the access flags come from mapList at the same position.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                if (!mProductid.isEmpty()) {
                    // Stays -1 when mProductid matches none of the strings below, and the dispatch
                    // switch then falls to its default, so the tap does nothing.
                    int type = -1;
                    // These local numbers differ from the mDevType numbers. For example, "Light"
                    // gives 2 here, while the same devices reached in device-list mode use
                    // mDevType 6, so the dispatch switch below cannot share case labels with the
                    // device-list switch.
                    switch (mProductid) {
                        case "Aquarium":
                            type = 0;
                            break;
                        case "IpCameraHx":
                            type = 1;
                            break;
                        case "Light":
                            type = 2;
                            break;
                        case "Heater":
                            type = 3;
                            break;
                        case "HeaterSg":
                            type = 4;
                            break;
                        case "OxygenPumpHz":
                            type = 5;
                            break;
                        case "OxygenPumpHj":
                            type = 6;
                            break;
                        case "WaterPump":
                            type = 7;
                            break;
                        case "WavePump":
                            type = 8;
                            break;
                        case "Outlet":
                            type = 9;
                            break;
                        default:
                            break;
                    }
                    // Declared once and reused by every branch of the dispatch switch.
                    Intent intent;
                    // Every case here checks Privilege at the tapped position and sets
                    // AuthorizeInfo.admin. Unauthorised receivers are held back, and all others
                    // get a control screen opened with the device uid.
                    switch (type) {
                        case 0://Aquarium
                            // The tag is the mDevList element that getView stored on this cell, so
                            // the cast holds only while the loaded list contains aquarium devices.
                            DeviceProto.IFishTankDev fishTankDev = (DeviceProto.IFishTankDev) view.getTag();
                            //0:拥有者 ，其他：接受者
                            if (mapList.get(position).get("Privilege") == 0) {
                                // AuthorizeInfo.admin is a static field that the screens started
                                // below can read, so it is set before startActivity. Owners get 0
                                // and every other Privilege value gets 1.
                                AuthorizeInfo.admin = 0;
                            } else {
                                AuthorizeInfo.admin = 1;
                                //True:表示设备未授权，False:表示设备已授权
                                boolean notAuthorised = mapList.get(position).get("ShareStatus") != 0;
                                // An unauthorised receiver gets the tip screen plus a toast saying
                                // the device is not authorised and cannot be used. The break
                                // leaves the switch before the control screen is built.
                                if (notAuthorised) {
                                    intent = AdminTipActivity.BuildIntent(DevListActivity.this, "Aquarium", fishTankDev.getUid());
                                    startActivity(intent);
                                    ToastUtils.showToast(DevListActivity.this, "设备未授权，无法使用");
                                    break;
                                }
                            }
                            // Reached only by owners and by receivers whose ShareStatus is 0.
                            intent = IFishTankActivity.BuildIntent(DevListActivity.this, fishTankDev.getUid());
                            startActivity(intent);
                            break;
                        case 1://IpCameraHx
                            // The camera tag also supplies the user, password and name that the
                            // live-view screen needs, not just the uid.
                            DeviceProto.IpCameraDev ipCameraDev = (DeviceProto.IpCameraDev) view.getTag();
                            //0:拥有者 ，其他：接受者
                            if (mapList.get(position).get("Privilege") == 0) {
                                AuthorizeInfo.admin = 0;
                            } else {
                                AuthorizeInfo.admin = 1;
                                //True:表示设备未授权，False:表示设备已授权
                                boolean notAuthorised = mapList.get(position).get("ShareStatus") != 0;
                                if (notAuthorised) {
                                    intent = AdminTipActivity.BuildIntent(DevListActivity.this, "IpCameraHx", ipCameraDev.getUid());
                                    startActivity(intent);
                                    ToastUtils.showToast(DevListActivity.this, "设备未授权，无法使用");
                                    break;
                                }
                            }
                            // All four values are passed together with the uid.
                            intent = IpCameraLiveViewActivity.BuildIntent(DevListActivity.this,
                                    ipCameraDev.getUid(),
                                    ipCameraDev.getUser(),
                                    ipCameraDev.getPwd(),
                                    ipCameraDev.getName());
                            startActivity(intent);
                            break;
                        case 2://Light
                            // Unlike most other cases in this mode, an unauthorised light receiver
                            // gets only the toast and no tip screen.
                            DeviceProto.LightDev lightDev = (DeviceProto.LightDev) view.getTag();
                            //0:拥有者 ，其他：接受者
                            if (mapList.get(position).get("Privilege") == 0) {
                                AuthorizeInfo.admin = 0;
                            } else {
                                AuthorizeInfo.admin = 1;
                                //True:表示设备未授权，False:表示设备已授权
                                boolean notAuthorised = mapList.get(position).get("ShareStatus") != 0;
                                if (notAuthorised) {
                                    ToastUtils.showToast(DevListActivity.this, "设备未授权，无法使用");
                                    break;
                                }
                            }
                            intent = LightActivity.BuildIntent(DevListActivity.this, lightDev.getUid());
                            startActivity(intent);
                            break;
                        case 3://Heater
                            // Both the "Heater" product id and the per-device heaterPid entry
                            // decide the screen. An entry equal to "Heater" opens the Heater
                            // screens, and any other value opens the HeaterSg screens.
                            DeviceProto.HeaterDev heaterDev = (DeviceProto.HeaterDev) view.getTag();
                            //0:拥有者 ，其他：接受者
                            if (mapList.get(position).get("Privilege") == 0) {
                                AuthorizeInfo.admin = 0;
                            } else {
                                AuthorizeInfo.admin = 1;
                                //True:表示设备未授权，False:表示设备已授权
                                boolean notAuthorised = mapList.get(position).get("ShareStatus") != 0;
                                if (notAuthorised) {
                                    // The same heaterPid test chooses which product name the tip
                                    // screen is given.
                                    if (heaterPid.get(position).equals("Heater")) {
                                        intent = AdminTipActivity.BuildIntent(DevListActivity.this, "Heater", heaterDev.getUid());
                                        startActivity(intent);
                                    } else {
                                        intent = AdminTipActivity.BuildIntent(DevListActivity.this, "HeaterSg", heaterDev.getUid());
                                        startActivity(intent);
                                    }
                                    ToastUtils.showToast(DevListActivity.this, "设备未授权，无法使用");
                                    break;
                                }
                            }
                            // Example: if heaterPid holds "Heater" at position 0 and "HeaterSg" at
                            // position 1, a tap on cell 1 opens HeaterSgActivity even though
                            // mProductid is "Heater".
                            if (heaterPid.get(position).equals("Heater")) {
                                intent = HeaterActivity.BuildIntent(DevListActivity.this, heaterDev.getUid());
                                startActivity(intent);
                            } else {
                                intent = HeaterSgActivity.BuildIntent(DevListActivity.this, heaterDev.getUid());
                                startActivity(intent);
                            }
                            break;
                        case 4://HeaterSg
                            // Reuses the heaterDev variable declared in case 3, which is legal
                            // because all cases share one switch block. The assignment here gives
                            // it a value, since case 3 does not run on this path.
                            heaterDev = (DeviceProto.HeaterDev) view.getTag();
                            //0:拥有者 ，其他：接受者
                            if (mapList.get(position).get("Privilege") == 0) {
                                AuthorizeInfo.admin = 0;
                            } else {
                                AuthorizeInfo.admin = 1;
                                //True:表示设备未授权，False:表示设备已授权
                                boolean notAuthorised = mapList.get(position).get("ShareStatus") != 0;
                                if (notAuthorised) {
                                    // This case always passes "HeaterSg" to the tip screen, with
                                    // no per-device check.
                                    intent = AdminTipActivity.BuildIntent(DevListActivity.this, "HeaterSg", heaterDev.getUid());
                                    startActivity(intent);
                                    ToastUtils.showToast(DevListActivity.this, "设备未授权，无法使用");
                                    break;
                                }
                            }
                            // Always opens the HeaterSg control screen, whatever heaterPid holds.
                            intent = HeaterSgActivity.BuildIntent(DevListActivity.this, heaterDev.getUid());
                            startActivity(intent);
                            break;
                        case 5://OxygenPumpHz
                            // OxygenPumpHz always goes to the Hz screens, with no per-device
                            // check.
                            DeviceProto.OxygenPumpDev pumpDev = (DeviceProto.OxygenPumpDev) view.getTag();
                            //0:拥有者 ，其他：接受者
                            if (mapList.get(position).get("Privilege") == 0) {
                                AuthorizeInfo.admin = 0;
                            } else {
                                AuthorizeInfo.admin = 1;
                                //True:表示设备未授权，False:表示设备已授权
                                boolean notAuthorised = mapList.get(position).get("ShareStatus") != 0;
                                if (notAuthorised) {
                                    intent = AdminTipActivity.BuildIntent(DevListActivity.this, "OxygenPumpHz", pumpDev.getUid());
                                    startActivity(intent);
                                    ToastUtils.showToast(DevListActivity.this, "设备未授权，无法使用");
                                    break;
                                }
                            }
                            intent = OxygenPumpHzActivity.BuildIntent(DevListActivity.this, pumpDev.getUid());
                            startActivity(intent);
                            break;
                        case 6://OxygenPumpHj
                            // Reuses pumpDev from case 5 in the same way that case 4 reuses
                            // heaterDev.
                            pumpDev = (DeviceProto.OxygenPumpDev) view.getTag();
                            //0:拥有者 ，其他：接受者
                            if (mapList.get(position).get("Privilege") == 0) {
                                AuthorizeInfo.admin = 0;
                            } else {
                                AuthorizeInfo.admin = 1;
                                //True:表示设备未授权，False:表示设备已授权
                                boolean notAuthorised = mapList.get(position).get("ShareStatus") != 0;
                                if (notAuthorised) {
                                    // oxyPid at the tapped position decides the product name.
                                    // "OxygenPumpHj" keeps Hj, and anything else is treated as Hz.
                                    if (oxyPid.get(position).equals("OxygenPumpHj")) {
                                        intent = AdminTipActivity.BuildIntent(DevListActivity.this, "OxygenPumpHj", pumpDev.getUid());
                                        startActivity(intent);
                                    } else {
                                        intent = AdminTipActivity.BuildIntent(DevListActivity.this, "OxygenPumpHz", pumpDev.getUid());
                                        startActivity(intent);
                                    }
                                    ToastUtils.showToast(DevListActivity.this, "设备未授权，无法使用");
                                    break;
                                }
                            }
                            // The same rule chooses the control screen, so an Hj product-id list
                            // can still open an Hz screen for a row whose oxyPid entry differs.
                            if (oxyPid.get(position).equals("OxygenPumpHj")) {
                                intent = OxygenPumpHjActivity.BuildIntent(DevListActivity.this, pumpDev.getUid());
                                startActivity(intent);
                            } else {
                                intent = OxygenPumpHzActivity.BuildIntent(DevListActivity.this, pumpDev.getUid());
                                startActivity(intent);
                            }
                            break;
                        case 7://WaterPump
                            // Any subtype other than 2 falls to WaterPumpActivity here.
                            // Device-list mode instead opens a screen only for subtypes 1 and 2.
                            DeviceProto.WaterPumpDev waterPumpDev = (DeviceProto.WaterPumpDev) view.getTag();
                            //0:拥有者 ，其他：接受者
                            if (mapList.get(position).get("Privilege") == 0) {
                                AuthorizeInfo.admin = 0;
                            } else {
                                AuthorizeInfo.admin = 1;
                                //True:表示设备未授权，False:表示设备已授权
                                boolean notAuthorised = mapList.get(position).get("ShareStatus") != 0;
                                if (notAuthorised) {
                                    intent = AdminTipActivity.BuildIntent(DevListActivity.this, "WaterPump", waterPumpDev.getUid());
                                    startActivity(intent);
                                    ToastUtils.showToast(DevListActivity.this, "设备未授权，无法使用");
                                    break;
                                }
                            }
                            // Sub-type 2 (WATERPUMPHV) opens the Hv screen, as in device-list mode.
                            intent = waterPumpDev.getSubType() == 2 ? WaterPumpHvActivity.BuildIntent(DevListActivity.this, waterPumpDev.getUid())
                                    : WaterPumpActivity.BuildIntent(DevListActivity.this, waterPumpDev.getUid());
                            // Runs for whichever of the two intents the conditional expression
                            // built.
                            startActivity(intent);
                            break;
                        case 8://WavePump
                            // Wave pumps have a single control screen and go to it directly.
                            DeviceProto.WavePumpDev wavePumpDev = (DeviceProto.WavePumpDev) view.getTag();
                            //0:拥有者 ，其他：接受者
                            if (mapList.get(position).get("Privilege") == 0) {
                                AuthorizeInfo.admin = 0;
                            } else {
                                AuthorizeInfo.admin = 1;
                                //True:表示设备未授权，False:表示设备已授权
                                boolean notAuthorised = mapList.get(position).get("ShareStatus") != 0;
                                if (notAuthorised) {
                                    intent = AdminTipActivity.BuildIntent(DevListActivity.this, "WavePump", wavePumpDev.getUid());
                                    startActivity(intent);
                                    ToastUtils.showToast(DevListActivity.this, "设备未授权，无法使用");
                                    break;
                                }
                            }
                            intent = WavePumpActivity.BuildIntent(DevListActivity.this, wavePumpDev.getUid());
                            startActivity(intent);
                            break;
                        case 9://Outlet
                            // Outlets have a single control screen and go to it directly.
                            DeviceProto.OutletDev outletDev = (DeviceProto.OutletDev) view.getTag();
                            //0:拥有者 ，其他：接受者
                            if (mapList.get(position).get("Privilege") == 0) {
                                AuthorizeInfo.admin = 0;
                            } else {
                                AuthorizeInfo.admin = 1;
                                //True:表示设备未授权，False:表示设备已授权
                                boolean notAuthorised = mapList.get(position).get("ShareStatus") != 0;
                                if (notAuthorised) {
                                    intent = AdminTipActivity.BuildIntent(DevListActivity.this, "Outlet", outletDev.getUid());
                                    startActivity(intent);
                                    ToastUtils.showToast(DevListActivity.this, "设备未授权，无法使用");
                                    break;
                                }
                            }
                            intent = OutletActivity.BuildIntent(DevListActivity.this, outletDev.getUid());
                            startActivity(intent);
                            break;
                        // Reached when type is still -1, meaning mProductid matched no known
                        // string.
                        default:
                            break;
                    }
                } else {
                    // Device-list mode handles mDevType 1, 2 and 5 to 10, the same numbers
                    // RefreshDevList loads. Types 3 and 4 have no case here, so a tap on such a
                    // cell does nothing.
                    Intent intent;
                    //设备列表
                    switch (mDevType) {
                        case 1://Aquarium
                            // Same access rules as the aquarium case in product-id mode, but
                            // selected by mDevType 1.
                            DeviceProto.IFishTankDev fishTankDev = (DeviceProto.IFishTankDev) view.getTag();
                            //0:拥有者 ，其他：接受者
                            if (mapList.get(position).get("Privilege") == 0) {
                                AuthorizeInfo.admin = 0;
                            } else {
                                AuthorizeInfo.admin = 1;
                                //True:表示设备未授权，False:表示设备已授权
                                boolean notAuthorised = mapList.get(position).get("ShareStatus") != 0;
                                if (notAuthorised) {
                                    intent = AdminTipActivity.BuildIntent(DevListActivity.this, "Aquarium", fishTankDev.getUid());
                                    startActivity(intent);
                                    ToastUtils.showToast(DevListActivity.this, "设备未授权，无法使用");
                                    break;
                                }
                            }
                            intent = IFishTankActivity.BuildIntent(DevListActivity.this, fishTankDev.getUid());
                            startActivity(intent);
                            break;
                        case 2://IpCameraHx
                            // In this mode an unauthorised camera receiver gets only the toast.
                            // Product-id mode also opens the tip screen for cameras.
                            DeviceProto.IpCameraDev ipCameraDev = (DeviceProto.IpCameraDev) view.getTag();
                            //0:拥有者 ，其他：接受者
                            if (mapList.get(position).get("Privilege") == 0) {
                                AuthorizeInfo.admin = 0;
                            } else {
                                AuthorizeInfo.admin = 1;
                                //True:表示设备未授权，False:表示设备已授权
                                boolean notAuthorised = mapList.get(position).get("ShareStatus") != 0;
                                if (notAuthorised) {
                                    ToastUtils.showToast(DevListActivity.this, "设备未授权，无法使用");
                                    break;
                                }
                            }
                            intent = IpCameraLiveViewActivity.BuildIntent(DevListActivity.this,
                                    ipCameraDev.getUid(),
                                    ipCameraDev.getUser(),
                                    ipCameraDev.getPwd(),
                                    ipCameraDev.getName());
                            startActivity(intent);
                            break;
                        case 5://Heater
                            // Here the device's own model string decides the heater screen, not a
                            // separate per-position list.
                            DeviceProto.HeaterDev heaterDev = (DeviceProto.HeaterDev) view.getTag();
                            //0:拥有者 ，其他：接受者
                            if (mapList.get(position).get("Privilege") == 0) {
                                AuthorizeInfo.admin = 0;
                            } else {
                                AuthorizeInfo.admin = 1;
                                //True:表示设备未授权，False:表示设备已授权
                                boolean notAuthorised = mapList.get(position).get("ShareStatus") != 0;
                                if (notAuthorised) {
                                    // Model strings are upper case and compared exactly. For the
                                    // tip screen anything other than "HEATER" counts as HeaterSg,
                                    // but the switch below opens nothing for a model that is
                                    // neither "HEATER" nor "HTRSG".
                                    if (heaterDev.getModel().equals("HEATER")) {
                                        intent = AdminTipActivity.BuildIntent(DevListActivity.this, "Heater", heaterDev.getUid());
                                        startActivity(intent);
                                    } else {
                                        intent = AdminTipActivity.BuildIntent(DevListActivity.this, "HeaterSg", heaterDev.getUid());
                                        startActivity(intent);
                                    }
                                    ToastUtils.showToast(DevListActivity.this, "设备未授权，无法使用");
                                    break;
                                }
                            }
                            // Example: a model of "HEATER" opens HeaterActivity, "HTRSG" opens
                            // HeaterSgActivity, and a lower-case "heater" matches neither case.
                            switch (heaterDev.getModel()) {
                                case "HEATER":
                                    intent = HeaterActivity.BuildIntent(DevListActivity.this, heaterDev.getUid());
                                    startActivity(intent);
                                    break;
                                case "HTRSG":
                                    intent = HeaterSgActivity.BuildIntent(DevListActivity.this, heaterDev.getUid());
                                    startActivity(intent);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6://Light
                            // As in product-id mode, an unauthorised light receiver gets only the
                            // toast.
                            DeviceProto.LightDev lightDev = (DeviceProto.LightDev) view.getTag();
                            //0:拥有者 ，其他：接受者
                            if (mapList.get(position).get("Privilege") == 0) {
                                AuthorizeInfo.admin = 0;
                            } else {
                                AuthorizeInfo.admin = 1;
                                //True:表示设备未授权，False:表示设备已授权
                                boolean notAuthorised = mapList.get(position).get("ShareStatus") != 0;
                                if (notAuthorised) {
                                    ToastUtils.showToast(DevListActivity.this, "设备未授权，无法使用");
                                    break;
                                }
                            }
                            intent = LightActivity.BuildIntent(DevListActivity.this, lightDev.getUid());
                            startActivity(intent);
                            break;
                        case 7://WaterPump
                            // Same access check as the other types; the subtype switch below runs
                            // only for owners and authorised receivers.
                            DeviceProto.WaterPumpDev waterPumpDev = (DeviceProto.WaterPumpDev) view.getTag();
                            //0:拥有者 ，其他：接受者
                            if (mapList.get(position).get("Privilege") == 0) {
                                AuthorizeInfo.admin = 0;
                            } else {
                                AuthorizeInfo.admin = 1;
                                //True:表示设备未授权，False:表示设备已授权
                                boolean notAuthorised = mapList.get(position).get("ShareStatus") != 0;
                                if (notAuthorised) {
                                    intent = AdminTipActivity.BuildIntent(DevListActivity.this, "WaterPump", waterPumpDev.getUid());
                                    startActivity(intent);
                                    ToastUtils.showToast(DevListActivity.this, "设备未授权，无法使用");
                                    break;
                                }
                            }
                            //按子类型选择水泵页面
                            switch (waterPumpDev.getSubType()) {
                                // Subtype 1 opens the standard pump screen and subtype 2 the Hv
                                // screen. Any other value leaves the tap without effect.
                                case 1:
                                    intent = WaterPumpActivity.BuildIntent(DevListActivity.this, waterPumpDev.getUid());
                                    startActivity(intent);
                                    break;
                                case 2:
                                    intent = WaterPumpHvActivity.BuildIntent(DevListActivity.this, waterPumpDev.getUid());
                                    startActivity(intent);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 8://OxygenPump
                            // Like heaters in this mode, oxygen pumps are split by the device's
                            // model string.
                            DeviceProto.OxygenPumpDev pumpDev = (DeviceProto.OxygenPumpDev) view.getTag();
                            //0:拥有者 ，其他：接受者
                            if (mapList.get(position).get("Privilege") == 0) {
                                AuthorizeInfo.admin = 0;
                            } else {
                                AuthorizeInfo.admin = 1;
                                //True:表示设备未授权，False:表示设备已授权
                                boolean notAuthorised = mapList.get(position).get("ShareStatus") != 0;
                                if (notAuthorised) {
                                    // For the tip screen, only the exact upper-case "OXYGENPUMPHJ"
                                    // counts as Hj, and every other model is sent as
                                    // "OxygenPumpHz".
                                    if (pumpDev.getModel().equals("OXYGENPUMPHJ")) {
                                        intent = AdminTipActivity.BuildIntent(DevListActivity.this, "OxygenPumpHj", pumpDev.getUid());
                                        startActivity(intent);
                                    } else {
                                        intent = AdminTipActivity.BuildIntent(DevListActivity.this, "OxygenPumpHz", pumpDev.getUid());
                                        startActivity(intent);
                                    }
                                    ToastUtils.showToast(DevListActivity.this, "设备未授权，无法使用");
                                    break;
                                }
                            }
                            // Only the exact strings "OXYGENPUMPHJ" and "OXYGENPUMPHZ" open a
                            // screen; any other model does nothing.
                            switch (pumpDev.getModel()) {
                                case "OXYGENPUMPHJ":
                                    intent = OxygenPumpHjActivity.BuildIntent(DevListActivity.this, pumpDev.getUid());
                                    startActivity(intent);
                                    break;
                                case "OXYGENPUMPHZ":
                                    intent = OxygenPumpHzActivity.BuildIntent(DevListActivity.this, pumpDev.getUid());
                                    startActivity(intent);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 9://WavePump
                            // Wave pumps under mDevType 9 follow the same steps as in product-id
                            // mode.
                            DeviceProto.WavePumpDev wavePumpDev = (DeviceProto.WavePumpDev) view.getTag();
                            //0:拥有者 ，其他：接受者
                            if (mapList.get(position).get("Privilege") == 0) {
                                AuthorizeInfo.admin = 0;
                            } else {
                                AuthorizeInfo.admin = 1;
                                //True:表示设备未授权，False:表示设备已授权
                                boolean notAuthorised = mapList.get(position).get("ShareStatus") != 0;
                                if (notAuthorised) {
                                    intent = AdminTipActivity.BuildIntent(DevListActivity.this, "WavePump", wavePumpDev.getUid());
                                    startActivity(intent);
                                    ToastUtils.showToast(DevListActivity.this, "设备未授权，无法使用");
                                    break;
                                }
                            }
                            intent = WavePumpActivity.BuildIntent(DevListActivity.this, wavePumpDev.getUid());
                            startActivity(intent);
                            break;
                        case 10://Outlet
                            // Outlets under mDevType 10 follow the same steps as in product-id
                            // mode.
                            DeviceProto.OutletDev outletDev = (DeviceProto.OutletDev) view.getTag();
                            //0:拥有者 ，其他：接受者
                            if (mapList.get(position).get("Privilege") == 0) {
                                AuthorizeInfo.admin = 0;
                            } else {
                                AuthorizeInfo.admin = 1;
                                //True:表示设备未授权，False:表示设备已授权
                                boolean notAuthorised = mapList.get(position).get("ShareStatus") != 0;
                                if (notAuthorised) {
                                    intent = AdminTipActivity.BuildIntent(DevListActivity.this, "Outlet", outletDev.getUid());
                                    startActivity(intent);
                                    ToastUtils.showToast(DevListActivity.this, "设备未授权，无法使用");
                                    break;
                                }
                            }
                            intent = OutletActivity.BuildIntent(DevListActivity.this, outletDev.getUid());
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        // A long press always routes by mDevType, even when mProductid is set. It opens the info
        // screen and passes the uid plus a product-id string. No Privilege or ShareStatus check is
        // made on this path.
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Set to 1 before every info screen, whatever the row's Privilege value.
                AuthorizeInfo.admin = 1;
                //设备列表
                switch (mDevType) {
                    case 1://IFisTank
                        DeviceProto.IFishTankDev fishTankDev = (DeviceProto.IFishTankDev) view.getTag();
                        // The third argument is the product-id string that the info screen
                        // receives, here "Aquarium".
                        startActivity(IFishTankInfoActivity.BuildIntent(DevListActivity.this,
                                fishTankDev.getUid(), "Aquarium"));
                        break;
                    case 2://IpCamera
                        DeviceProto.IpCameraDev ipCameraDev = (DeviceProto.IpCameraDev) view.getTag();
                        Intent intent = IpCameraInfoActivity.BuildIntent(DevListActivity.this,
                                ipCameraDev.getUid(), "IpCameraHx");
                        startActivity(intent);
                        break;
                    case 5://Heater
                        DeviceProto.HeaterDev heaterDev = (DeviceProto.HeaterDev) view.getTag();
                        // A model of exactly "HEATER" opens the Heater info screen, and every
                        // other model, including an unknown one, opens the HeaterSg info screen.
                        if (heaterDev.getModel().equals("HEATER")) {
                            intent = HeaterInfoActivity.BuildIntent(DevListActivity.this, heaterDev.getUid(), "Heater");
                            startActivity(intent);
                        } else {
                            intent = HeaterSgInfoActivity.BuildIntent(DevListActivity.this, heaterDev.getUid(), "HeaterSg");
                            startActivity(intent);
                        }
                        break;
                    case 6://Light
                        DeviceProto.LightDev lightDev = (DeviceProto.LightDev) view.getTag();
                        intent = LightInfoActivity.BuildIntent(DevListActivity.this, lightDev.getUid(), "Light");
                        startActivity(intent);
                        break;
                    case 7://WaterPump
                        DeviceProto.WaterPumpDev waterPumpDev = (DeviceProto.WaterPumpDev) view.getTag();
                        intent = WaterPumpInfoActivity.BuildIntent(DevListActivity.this, waterPumpDev.getUid(), "WaterPump");
                        startActivity(intent);
                        break;
                    case 8://OxygenPump
                        DeviceProto.OxygenPumpDev pumpDev = (DeviceProto.OxygenPumpDev) view.getTag();
                        // A model of exactly "OXYGENPUMPHJ" opens the Hj info screen, and every
                        // other model opens the Hz info screen.
                        if (pumpDev.getModel().equals("OXYGENPUMPHJ")) {
                            intent = OxygenPumpHjInfoActivity.BuildIntent(DevListActivity.this, pumpDev.getUid(), "OxygenPumpHj");
                            startActivity(intent);
                        } else {
                            intent = OxygenPumpHzInfoActivity.BuildIntent(DevListActivity.this, pumpDev.getUid(), "OxygenPumpHz");
                            startActivity(intent);
                        }
                        break;
                    case 9://WavePump
                        DeviceProto.WavePumpDev wavePumpDev = (DeviceProto.WavePumpDev) view.getTag();
                        intent = WavePumpInfoActivity.BuildIntent(DevListActivity.this, wavePumpDev.getUid(), "WavePump");
                        startActivity(intent);
                        break;
                    case 10://Outlet
                        DeviceProto.OutletDev outletDev = (DeviceProto.OutletDev) view.getTag();
                        intent = OutletInfoActivity.BuildIntent(DevListActivity.this, outletDev.getUid(), "Outlet");
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
                // Returning true marks the long press as handled, so the grid does not also
                // deliver an item click for it.
                return true;
            }
        });
    }

    /**
     * Points the shared fields at the singleton lists for the current mDevType and then asks the
     * grid to redraw. The fields take the same list objects, so later changes to those lists show
     * after the next notifyDataSetChanged.
     */
    void RefreshDevList() {
        //设备类型
        switch (mDevType) {
            // Each device type sets mDevList and, where the grid reads access flags, mapList from
            // the matching pair of singleton lists.
            case 1:
                mDevList = UserInfo.getInstance().mIFishTankDevList;
                mapList = AuthorizeInfo.getInstance().iFishList;
                break;
            case 2:
                mDevList = UserInfo.getInstance().mIpCameraDevList;
                mapList = AuthorizeInfo.getInstance().cameraList;
                // The image-library button is made visible only on this camera path.
                findViewById(R.id.Library).setVisibility(View.VISIBLE);
                break;
            case 3:
                // Types 3 and 4 replace only mDevList. mapList keeps whatever it last referred to,
                // which getView does not read for these types.
                mDevList = UserInfo.getInstance().mGwDlDevList;
                break;
            case 4:
                mDevList = UserInfo.getInstance().mDoorLockDevList;
                break;
            case 5:
                mDevList = UserInfo.getInstance().mHeaterDevList;
                mapList = AuthorizeInfo.getInstance().heaterList;
                // heaterPid is replaced only here, which is what product-id case 3 of the tap
                // listener reads.
                heaterPid = AuthorizeInfo.getInstance().pidheaterList;
                break;
            case 6:
                mDevList = UserInfo.getInstance().mLightDevList;
                mapList = AuthorizeInfo.getInstance().lightList;
                break;
            case 7:
                mDevList = UserInfo.getInstance().mWaterPumpDevList;
                mapList = AuthorizeInfo.getInstance().waterList;
                break;
            case 8:
                mDevList = UserInfo.getInstance().mOxygenPumpDevList;
                mapList = AuthorizeInfo.getInstance().oxygenList;
                oxyPid = AuthorizeInfo.getInstance().pidoxygenList;
                break;
            case 9:
                mDevList = UserInfo.getInstance().mWavePumpDevList;
                mapList = AuthorizeInfo.getInstance().waveList;
                break;
            case 10:
                mDevList = UserInfo.getInstance().mOutletDevList;
                mapList = AuthorizeInfo.getInstance().outletList;
                break;
            default:
                break;
        }
        // Must come after the reassignments, so the grid asks getCount again against the newly
        // referenced list.
        mGridViewAdpter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Handles two message codes on the thread that created the activity. Code 0 reloads and
     * redirects to adding a device when the list is empty, and code 1 only redraws. Returning
     * false lets the Handler's own handleMessage run as well, which does nothing for a plain
     * Handler.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0: //刷新设备列表，无设备时进入添加设备页面
                    RefreshDevList();
                    // A size of zero after the reload opens AddDeviceActivity with 0 on top of
                    // this screen.
                    if (mDevList.size() <= 0) {
                        Intent intent = AddDeviceActivity.BuildIntent(DevListActivity.this, 0);
                        startActivity(intent);
                    }
                    break;
                case 1:
                    mGridViewAdpter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Adapter with no data of its own. Count, items and cell contents all come from the outer
     * mDevList, mapList, mDevType and mProductid, so it follows whatever RefreshDevList last
     * assigned.
     */
    public class GridViewAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;

        /**
         * Keeps the context used to create new GviMyDevView cells.
         */
        public GridViewAdapter(Context context) {
            this.context = context;
            mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reads the size of the list that mDevList refers to right now, so an empty or
         * not-yet-loaded list gives 0 cells.
         */
        @Override
        public final int getCount() {
            return mDevList.size();
        }

        @Override
        public final Object getItem(int position) {
            return mDevList.get(position);
        }

        /**
         * Uses the position as the id, so ids are stable only while the list order stays the same.
         */
        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the grid offers one. The cast holds because this adapter only
         * ever creates GviMyDevView cells. The device object is always stored as the tag at the
         * end, because the tap and long-press listeners read it back.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            GviMyDevView view = (convertView == null ? new GviMyDevView(context) : (GviMyDevView) convertView);
            //判断是否型号列表
            if (!mProductid.isEmpty()) {
                // Product-id mode hands cell filling to pidClassify, which switches on the string
                // instead of mDevType.
                pidClassify(mProductid, view, position);
            } else {
                // The numbers match the ones RefreshDevList loads. Each handled case sets the
                // icon, uid, name and status from the device at this position and from mapList at
                // the same index.
                switch (mDevType) {
                    case 1://IFisTank
                        DeviceProto.IFishTankDev fishTankDev = (DeviceProto.IFishTankDev) mDevList.get(position);
                        view.mIvIcon.setImageResource(R.drawable.dev_ifishtank);
                        view.mTvUid.setText(fishTankDev.getUid());
                        view.mTvName.setText(fishTankDev.getName());
                        //用户与设备关系：0：主账号，1：子账号
                        if (mapList.get((Integer) position).get("Privilege") == 0) {
                            // The status is set to an empty string explicitly because a recycled
                            // cell may still show the "设备未授权" text from another device. Boxing
                            // position to Integer does not change which element List.get returns.
                            view.mTvStatus.setText("");
                        } else {
                            //授权状态：0：已授权，1：未授权
                            if (mapList.get((Integer) position).get("ShareStatus") == 0) {
                                view.mTvStatus.setText("");
                            } else {
                                view.mTvStatus.setText("设备未授权");
                            }
                        }
                        break;
                    case 2://IpCamera
                        DeviceProto.IpCameraDev ipCameraDev = (DeviceProto.IpCameraDev) mDevList.get(position);
                        view.mIvIcon.setImageResource(R.drawable.dev_camera);
                        view.mTvUid.setText(ipCameraDev.getUid());
                        view.mTvName.setText(ipCameraDev.getName());
                        //用户与设备关系：0：主账号，1：子账号
                        if (mapList.get((Integer) position).get("Privilege") == 0) {
                            view.mTvStatus.setText("");
                        } else {
                            //授权状态：0：已授权，1：未授权
                            if (mapList.get((Integer) position).get("ShareStatus") == 0) {
                                view.mTvStatus.setText("");
                            } else {
                                view.mTvStatus.setText("设备未授权");
                            }
                        }
                        break;
                    // Case 3 falls through to case 4's bare break, so gateway and door-lock cells
                    // get no icon or text from this method, only the tag below.
                    case 3://Gw

                    case 4://DoorLock
                        break;
                    case 5://Heater
                        DeviceProto.HeaterDev heaterDev = (DeviceProto.HeaterDev) mDevList.get(position);
                        view.mIvIcon.setImageResource(R.drawable.dev_heater);
                        view.mTvUid.setText(heaterDev.getUid());
                        view.mTvName.setText(heaterDev.getName());
                        //用户与设备关系：0：主账号，1：子账号
                        if (mapList.get((Integer) position).get("Privilege") == 0) {
                            view.mTvStatus.setText("");
                        } else {
                            //授权状态：0：已授权，1：未授权
                            if (mapList.get((Integer) position).get("ShareStatus") == 0) {
                                view.mTvStatus.setText("");
                            } else {
                                view.mTvStatus.setText("设备未授权");
                            }
                        }
                        break;
                    case 6://Light
                        DeviceProto.LightDev lightDev = (DeviceProto.LightDev) mDevList.get(position);
                        view.mIvIcon.setImageResource(R.drawable.dev_light);
                        view.mTvUid.setText(lightDev.getUid());
                        view.mTvName.setText(lightDev.getName());
                        //用户与设备关系：0：主账号，1：子账号
                        if (mapList.get((Integer) position).get("Privilege") == 0) {
                            view.mTvStatus.setText("");
                        } else {
                            //授权状态：0：已授权，1：未授权
                            if (mapList.get((Integer) position).get("ShareStatus") == 0) {
                                view.mTvStatus.setText("");
                            } else {
                                view.mTvStatus.setText("设备未授权");
                            }
                        }
                        break;
                    case 7://WaterPump
                        DeviceProto.WaterPumpDev waterPumpDev = (DeviceProto.WaterPumpDev) mDevList.get(position);
                        view.mIvIcon.setImageResource(R.drawable.dev_water_pump);
                        view.mTvUid.setText(waterPumpDev.getUid());
                        view.mTvName.setText(waterPumpDev.getName());
                        //用户与设备关系：0：主账号，1：子账号
                        if (mapList.get((Integer) position).get("Privilege") == 0) {
                            view.mTvStatus.setText("");
                        } else {
                            //授权状态：0：已授权，1：未授权
                            if (mapList.get((Integer) position).get("ShareStatus") == 0) {
                                view.mTvStatus.setText("");
                            } else {
                                view.mTvStatus.setText("设备未授权");
                            }
                        }
                        break;
                    case 8://OxygenPump
                        DeviceProto.OxygenPumpDev oxygenPumpDev = (DeviceProto.OxygenPumpDev) mDevList.get(position);
                        view.mIvIcon.setImageResource(R.drawable.dev_oxygen_pump);
                        view.mTvUid.setText(oxygenPumpDev.getUid());
                        view.mTvName.setText(oxygenPumpDev.getName());
                        //用户与设备关系：0：主账号，1：子账号
                        if (mapList.get((Integer) position).get("Privilege") == 0) {
                            view.mTvStatus.setText("");
                        } else {
                            //授权状态：0：已授权，1：未授权
                            if (mapList.get((Integer) position).get("ShareStatus") == 0) {
                                view.mTvStatus.setText("");
                            } else {
                                view.mTvStatus.setText("设备未授权");
                            }
                        }
                        break;
                    case 9://WavePump
                        DeviceProto.WavePumpDev wavePumpDev = (DeviceProto.WavePumpDev) mDevList.get(position);
                        view.mIvIcon.setImageResource(R.drawable.dev_wave_pump);
                        view.mTvUid.setText(wavePumpDev.getUid());
                        view.mTvName.setText(wavePumpDev.getName());
                        //用户与设备关系：0：主账号，1：子账号
                        if (mapList.get((Integer) position).get("Privilege") == 0) {
                            view.mTvStatus.setText("");
                        } else {
                            //授权状态：0：已授权，1：未授权
                            if (mapList.get((Integer) position).get("ShareStatus") == 0) {
                                view.mTvStatus.setText("");
                            } else {
                                view.mTvStatus.setText("设备未授权");
                            }
                        }
                        break;
                    case 10://Outlet
                        DeviceProto.OutletDev outletDev = (DeviceProto.OutletDev) mDevList.get(position);
                        view.mIvIcon.setImageResource(R.drawable.dev_outlet);
                        view.mTvUid.setText(outletDev.getUid());
                        view.mTvName.setText(outletDev.getName());
                        //用户与设备关系：0：主账号，1：子账号
                        if (mapList.get((Integer) position).get("Privilege") == 0) {
                            view.mTvStatus.setText("");
                        } else {
                            //授权状态：0：已授权，1：未授权
                            if (mapList.get((Integer) position).get("ShareStatus") == 0) {
                                view.mTvStatus.setText("");
                            } else {
                                view.mTvStatus.setText("设备未授权");
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // Runs for every type, including 3 and 4, so each cell carries its device object for
            // the tap and long-press listeners.
            view.setTag(mDevList.get((Integer) position));
            return view;
        }

        //设备型号分类
        private void pidClassify(String pid, GviMyDevView view, int position) {
            // Fills a cell by product-id string. Heater and HeaterSg share one icon, as do
            // OxygenPumpHz and OxygenPumpHj. The status text follows the same Privilege and
            // ShareStatus rule as getView.
            switch (pid) {
                case "Aquarium":
                    DeviceProto.IFishTankDev fishTankDev = (DeviceProto.IFishTankDev) mDevList.get(position);
                    view.mIvIcon.setImageResource(R.drawable.dev_ifishtank);
                    view.mTvUid.setText(fishTankDev.getUid());
                    view.mTvName.setText(fishTankDev.getName());
                    //用户与设备关系：0：主账号，1：子账号
                    if (mapList.get((Integer) position).get("Privilege") == 0) {
                        view.mTvStatus.setText("");
                    } else {
                        //授权状态：0：已授权，1：未授权
                        if (mapList.get((Integer) position).get("ShareStatus") == 0) {
                            view.mTvStatus.setText("");
                        } else {
                            view.mTvStatus.setText("设备未授权");
                        }
                    }
                    break;
                case "IpCameraHx":
                    DeviceProto.IpCameraDev ipCameraDev = (DeviceProto.IpCameraDev) mDevList.get(position);
                    view.mIvIcon.setImageResource(R.drawable.dev_camera);
                    view.mTvUid.setText(ipCameraDev.getUid());
                    view.mTvName.setText(ipCameraDev.getName());
                    //用户与设备关系：0：主账号，1：子账号
                    if (mapList.get((Integer) position).get("Privilege") == 0) {
                        view.mTvStatus.setText("");
                    } else {
                        //授权状态：0：已授权，1：未授权
                        if (mapList.get((Integer) position).get("ShareStatus") == 0) {
                            view.mTvStatus.setText("");
                        } else {
                            view.mTvStatus.setText("设备未授权");
                        }
                    }
                    break;
                case "Light":
                    DeviceProto.LightDev lightDev = (DeviceProto.LightDev) mDevList.get(position);
                    view.mIvIcon.setImageResource(R.drawable.dev_light);
                    view.mTvUid.setText(lightDev.getUid());
                    view.mTvName.setText(lightDev.getName());
                    //用户与设备关系：0：主账号，1：子账号
                    if (mapList.get((Integer) position).get("Privilege") == 0) {
                        view.mTvStatus.setText("");
                    } else {
                        //授权状态：0：已授权，1：未授权
                        if (mapList.get((Integer) position).get("ShareStatus") == 0) {
                            view.mTvStatus.setText("");
                        } else {
                            view.mTvStatus.setText("设备未授权");
                        }
                    }
                    break;
                case "Heater":
                    // Heater and HeaterSg rows differ in nothing here; only the tap listener tells
                    // them apart.
                    DeviceProto.HeaterDev heaterDev = (DeviceProto.HeaterDev) mDevList.get(position);
                    view.mIvIcon.setImageResource(R.drawable.dev_heater);
                    view.mTvUid.setText(heaterDev.getUid());
                    view.mTvName.setText(heaterDev.getName());
                    //用户与设备关系：0：主账号，1：子账号
                    if (mapList.get((Integer) position).get("Privilege") == 0) {
                        view.mTvStatus.setText("");
                    } else {
                        //授权状态：0：已授权，1：未授权
                        if (mapList.get((Integer) position).get("ShareStatus") == 0) {
                            view.mTvStatus.setText("");
                        } else {
                            view.mTvStatus.setText("设备未授权");
                        }
                    }
                    break;
                case "HeaterSg":
                    // Reuses the heaterDev variable from the "Heater" case, which is legal because
                    // both cases share one switch block.
                    heaterDev = (DeviceProto.HeaterDev) mDevList.get(position);
                    view.mIvIcon.setImageResource(R.drawable.dev_heater);
                    view.mTvUid.setText(heaterDev.getUid());
                    view.mTvName.setText(heaterDev.getName());
                    //用户与设备关系：0：主账号，1：子账号
                    if (mapList.get((Integer) position).get("Privilege") == 0) {
                        view.mTvStatus.setText("");
                    } else {
                        //授权状态：0：已授权，1：未授权
                        if (mapList.get((Integer) position).get("ShareStatus") == 0) {
                            view.mTvStatus.setText("");
                        } else {
                            view.mTvStatus.setText("设备未授权");
                        }
                    }
                    break;
                case "OxygenPumpHz":
                    DeviceProto.OxygenPumpDev oxygenPumpDev = (DeviceProto.OxygenPumpDev) mDevList.get(position);
                    view.mIvIcon.setImageResource(R.drawable.dev_oxygen_pump);
                    view.mTvUid.setText(oxygenPumpDev.getUid());
                    view.mTvName.setText(oxygenPumpDev.getName());
                    //用户与设备关系：0：主账号，1：子账号
                    if (mapList.get((Integer) position).get("Privilege") == 0) {
                        view.mTvStatus.setText("");
                    } else {
                        //授权状态：0：已授权，1：未授权
                        if (mapList.get((Integer) position).get("ShareStatus") == 0) {
                            view.mTvStatus.setText("");
                        } else {
                            view.mTvStatus.setText("设备未授权");
                        }
                    }
                    break;
                case "OxygenPumpHj":
                    // Reuses oxygenPumpDev from the "OxygenPumpHz" case in the same way.
                    oxygenPumpDev = (DeviceProto.OxygenPumpDev) mDevList.get(position);
                    view.mIvIcon.setImageResource(R.drawable.dev_oxygen_pump);
                    view.mTvUid.setText(oxygenPumpDev.getUid());
                    view.mTvName.setText(oxygenPumpDev.getName());
                    //用户与设备关系：0：主账号，1：子账号
                    if (mapList.get((Integer) position).get("Privilege") == 0) {
                        view.mTvStatus.setText("");
                    } else {
                        //授权状态：0：已授权，1：未授权
                        if (mapList.get((Integer) position).get("ShareStatus") == 0) {
                            view.mTvStatus.setText("");
                        } else {
                            view.mTvStatus.setText("设备未授权");
                        }
                    }
                    break;
                case "WaterPump":
                    DeviceProto.WaterPumpDev waterPumpDev = (DeviceProto.WaterPumpDev) mDevList.get(position);
                    view.mIvIcon.setImageResource(R.drawable.dev_water_pump);
                    view.mTvUid.setText(waterPumpDev.getUid());
                    view.mTvName.setText(waterPumpDev.getName());
                    //用户与设备关系：0：主账号，1：子账号
                    if (mapList.get((Integer) position).get("Privilege") == 0) {
                        view.mTvStatus.setText("");
                    } else {
                        //授权状态：0：已授权，1：未授权
                        if (mapList.get((Integer) position).get("ShareStatus") == 0) {
                            view.mTvStatus.setText("");
                        } else {
                            view.mTvStatus.setText("设备未授权");
                        }
                    }
                    break;
                case "WavePump":
                    DeviceProto.WavePumpDev wavePumpDev = (DeviceProto.WavePumpDev) mDevList.get(position);
                    view.mIvIcon.setImageResource(R.drawable.dev_wave_pump);
                    view.mTvUid.setText(wavePumpDev.getUid());
                    view.mTvName.setText(wavePumpDev.getName());
                    //用户与设备关系：0：主账号，1：子账号
                    if (mapList.get((Integer) position).get("Privilege") == 0) {
                        view.mTvStatus.setText("");
                    } else {
                        //授权状态：0：已授权，1：未授权
                        if (mapList.get((Integer) position).get("ShareStatus") == 0) {
                            view.mTvStatus.setText("");
                        } else {
                            view.mTvStatus.setText("设备未授权");
                        }
                    }
                    break;
                case "Outlet":
                    DeviceProto.OutletDev outletDev = (DeviceProto.OutletDev) mDevList.get(position);
                    view.mIvIcon.setImageResource(R.drawable.dev_outlet);
                    view.mTvUid.setText(outletDev.getUid());
                    view.mTvName.setText(outletDev.getName());
                    //用户与设备关系：0：主账号，1：子账号
                    if (mapList.get((Integer) position).get("Privilege") == 0) {
                        view.mTvStatus.setText("");
                    } else {
                        //授权状态：0：已授权，1：未授权
                        if (mapList.get((Integer) position).get("ShareStatus") == 0) {
                            view.mTvStatus.setText("");
                        } else {
                            view.mTvStatus.setText("设备未授权");
                        }
                    }
                    break;
                // An unrecognised product id leaves the cell's icon and text as they were; only
                // the tag is set afterwards in getView.
                default:
                    break;
            }
        }
    }
}
