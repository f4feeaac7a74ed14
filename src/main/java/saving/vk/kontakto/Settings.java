/*
 * Builds the app's settings screen as an eight-row list. Each row shows its current value from the
 * private "app" preferences, and a click listener opens a dialog, a picker or an external page for
 * the tapped row, then writes the choice back. The constructor fills an eighteen-entry color
 * palette, binds setView to the given ListView and installs that listener; colorView draws the
 * palette inside the color dialog. Chosen values are committed to preferences and also written
 * straight into the tapped row's description, so the row updates without refreshing the adapter.
 * The color, folder, loader and player choices each also construct a goAds with the context.
 */
package saving.vk.kontakto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class Settings {
	/**
	 * Used for inflating layouts, building dialogs, reading preferences and starting activities.
	 * The color picker casts it to MyActivity, so that row only works when it is one.
	 */
	private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Palette of eighteen maps, each holding "action" and "status" hex strings. colorView
     * positions index straight into this list.
     */
    private ArrayList<HashMap<String, String>> colors = new ArrayList<HashMap<String,String>>();
    /**
     * Scratch map while the palette is built; after a pick it holds the chosen palette entry.
     */
    private HashMap<String, String> color = new HashMap<String,String>();
    private SharedPreferences share;
    /**
     * Only its checkApp is used here, with the VK app package name, to decide whether the VK
     * player may be chosen.
     */
    private VK VK;

	public Settings(Context _context, ListView listView) {
		context = _context;
		layoutInflater = LayoutInflater.from(context);
		VK = new VK(context);
		
		// Each palette entry pairs an action bar color with its darker status bar color
		color.put("action", "#607D8B");
		color.put("status", "#37474F");
		colors.add(color);
		// A fresh map is needed before each entry. The list holds references rather than copies,
		// so refilling the map already added would overwrite that entry.
		color = new HashMap<String, String>();
		color.put("action", "#212121");
		color.put("status", "#000000");
		colors.add(color);
		color = new HashMap<String, String>();
		color.put("action", "#795548");
		color.put("status", "#4E342E");
		colors.add(color);
		color = new HashMap<String, String>();
		color.put("action", "#FF5722");
		color.put("status", "#D84315");
		colors.add(color);
		color = new HashMap<String, String>();
		color.put("action", "#FF9800");
		color.put("status", "#EF6C00");
		colors.add(color);
		color = new HashMap<String, String>();
		color.put("action", "#FFEB3B");
		color.put("status", "#F9A825");
		colors.add(color);
		color = new HashMap<String, String>();
		color.put("action", "#CDDC39");
		color.put("status", "#9E9D24");
		colors.add(color);
		color = new HashMap<String, String>();
		color.put("action", "#8BC34A");
		color.put("status", "#558B2F");
		colors.add(color);
		color = new HashMap<String, String>();
		color.put("action", "#4CAF50");
		color.put("status", "#2E7D32");
		colors.add(color);
		color = new HashMap<String, String>();
		color.put("action", "#009688");
		color.put("status", "#00695C");
		colors.add(color);
		color = new HashMap<String, String>();
		color.put("action", "#00BCD4");
		color.put("status", "#00838F");
		colors.add(color);
		color = new HashMap<String, String>();
		color.put("action", "#03A9F4");
		color.put("status", "#0277BD");
		colors.add(color);
		color = new HashMap<String, String>();
		color.put("action", "#2196F3");
		color.put("status", "#1565C0");
		colors.add(color);
		color = new HashMap<String, String>();
		color.put("action", "#3F51B5");
		color.put("status", "#283593");
		colors.add(color);
		color = new HashMap<String, String>();
		color.put("action", "#673AB7");
		color.put("status", "#4527A0");
		colors.add(color);
		color = new HashMap<String, String>();
		color.put("action", "#9C27B0");
		color.put("status", "#6A1B9A");
		colors.add(color);
		color = new HashMap<String, String>();
		color.put("action", "#E91E63");
		color.put("status", "#AD1457");
		colors.add(color);
		color = new HashMap<String, String>();
		color.put("action", "#F44336");
		color.put("status", "#C62828");
		colors.add(color);
		color = new HashMap<String, String>();

        // Every setting on this screen is read from and written to this "app" preferences file.
        share = context.getSharedPreferences("app", Context.MODE_PRIVATE);

        // Positions 0 to 7 in the listener below must match the cases in setView.getView, which
        // fixes the row count at 8.
        listView.setAdapter(new setView());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
                switch (position) {
                    case 0:
                        // The dialog's content is the ListView from list_view; colorView fills it
                        // after show().
                        final View globalist = layoutInflater.inflate(R.layout.list_view, null, false);
                        final ListView colorList = (ListView) globalist.findViewById(R.id.globalist);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                .setTitle("Выбор цвета")
                                .setView(globalist);
                        final AlertDialog alert = builder.create();
                        alert.show();

                        colorList.setAdapter(new colorView());
                        colorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                // Reassigns the shared color field to the tapped entry; for
                                // example, position 3 stores action "#FF5722" and status
                                // "#D84315".
                                color = colors.get(position);
                                // commit() writes synchronously, so both colors are persisted
                                // before the dialog closes and setActionBar is called.
                                share.edit().putString("actionBarColor", color.get("action")).putString("statusBarColor", color.get("status")).commit();
                                alert.dismiss();
                                ((MyActivity)context).setActionBar();
								new goAds(context);
                                Toast.makeText(context, "Цвет выбран", Toast.LENGTH_LONG).show();
                            }
                        });
                        break;
                    case 1:
                        // The listener receives the chosen path, which replaces the "dir" value
                        // that setView otherwise defaults to the external storage root.
                        new DirectoryChooserDialog(context,
                                new DirectoryChooserDialog.ChosenDirectoryListener() {
                                    @Override
                                    public void onChosenDir(String chosenDir) {
                                        share.edit().putString("dir", chosenDir).commit();
                                        ((TextView)view.findViewById(R.id.settingDesc)).setText(chosenDir);
                                        new goAds(context);
                                        Toast.makeText(context, "Папка выбрана", Toast.LENGTH_LONG).show();
                                    }
                                });
                        break;
                    case 2:
                        // Order matters: the chosen index i is stored as "downloader", and setView
                        // reads it back through an identical array, so both arrays must keep the
                        // same order.
                        final String[] dataItems = {"Системный", "Встроенный", "Пользовательский", "Загрузчик ОКНО"};
                        final AlertDialog.Builder loaderBuilder = new AlertDialog.Builder(context)
                                .setTitle("Выбор загрузчика")
                                .setItems(dataItems, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ((TextView)view.findViewById(R.id.settingDesc)).setText(dataItems[i]);
                                        share.edit().putInt("downloader", i).commit();
                                        Toast.makeText(context, "Загрузчик выбран", Toast.LENGTH_LONG).show();
										new goAds(context);
                                        dialogInterface.dismiss();
                                    }
                                });
                        AlertDialog loaderAlert = loaderBuilder.create();
                        loaderAlert.show();
                        break;
                    case 3:
                        // Player setting: 1 = VK app player, 3 = user's own player
                        AlertDialog.Builder playerBuilder = new AlertDialog.Builder(context)
                                .setTitle("Выбор плеера")
                                .setItems(new String[]{"Вконтактовский (VK.com)", "Пользовательский"}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        switch (i) {
                                            case 0:
                                                // Player 1 is stored only when the VK package is
                                                // present. Otherwise the setting and the row text
                                                // stay unchanged, and the app's store page is opened
                                                // instead.
                                                if (VK.checkApp("com.vkontakte.android")) {
                                                    ((TextView)view.findViewById(R.id.settingDesc)).setText("Вконтактовский (VK.com)");
                                                    share.edit().putInt("player", 1).commit();
                                                    Toast.makeText(context, "Плеер выбран", Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(context, "Установите приложения ВКонтакте", Toast.LENGTH_LONG).show();
                                                    // The market URI needs a store app to handle it; if
                                                    // starting it throws, the same Google Play page is
                                                    // opened over https.
                                                    try {
                                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.vkontakte.android")));
                                                    } catch (Exception ex) {
                                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.vkontakte.android")));
                                                    }
                                                }
                                                break;
                                            case 1:
                                                ((TextView)view.findViewById(R.id.settingDesc)).setText("Пользовательский");
                                                share.edit().putInt("player", 3).commit();
                                                Toast.makeText(context, "Плеер выбран", Toast.LENGTH_LONG).show();
                                                break;
                                        }
										// This runs after either branch, including the
										// not-installed case, and before the dialog closes.
										new goAds(context);
                                        dialogInterface.dismiss();
                                    }
                                });
                        AlertDialog playerAlert = playerBuilder.create();
                        playerAlert.show();
                        break;
					case 4:				
						// Tries the VK app's own URI scheme first, and falls back to the mobile
						// web page when starting that intent throws.
						try {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vkontakte://vk.com/public00000000")));
						} catch (Exception ex) {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.vk.com/public00000000")));
						}
						break;
						case 5:				
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://site.example/")));
						break;
						case 6:
						// Same pattern as row 4: the VK app URI first, then the mobile web page if
						// no activity accepts it.
						try {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vkontakte://vk.com/topic-00000000_00000000")));
						} catch (Exception ex) {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.vk.com/topic-00000000_00000000")));
						}
						break;
						case 7:	
						// Logging out blanks the token, zeroes the id and clears both flags in one
						// synchronous commit, so these values are stored before VKLogin starts.
						share.edit().putString("token", "").putInt("id", 0).putBoolean("login", false).putBoolean("im", false).commit();
							Bundle bundle = new Bundle();
							bundle.putBoolean("cache", true);
							context.startActivity(new Intent(context, VKLogin.class).putExtras(bundle));
                        
						break;
                }
            }
        });
	}
	
	/**
	 * Adapter for the main list. Row content is chosen purely by position, and getItem and
	 * getItemId return fixed values because the click handling uses only the position.
	 */
	class setView extends BaseAdapter {
        @Override
        public int getCount() {
            return 8;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused when given; each position below overwrites its title.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.setting, viewGroup, false);
            }

            TextView titleItem = (TextView)view.findViewById(R.id.settingTitle);
            TextView settingDesc = (TextView)view.findViewById(R.id.settingDesc);
            switch (i) {
                case 0:
                    titleItem.setText("Цвет приложения");
                    settingDesc.setText("Можно выбрать цвет который вам нравится");
                    break;
                case 1:
                    titleItem.setText("Папка");
                    // Shows the stored folder, or the external storage root path when none has
                    // been chosen.
                    settingDesc.setText(share.getString("dir", Environment.getExternalStorageDirectory().getAbsolutePath()));
                    break;
                case 2:
                    String[] dataItems = {"Системный", "Встроенный", "Пользовательский", "Загрузчик ОКНО"};
                    titleItem.setText("Загрузчик");
                    // The stored index must be 0 to 3, as written by the loader dialog; with
                    // nothing stored it defaults to 0, the first label.
                    settingDesc.setText(dataItems[share.getInt("downloader", 0)]);
                    break;
                case 3:
                    titleItem.setText("Плеер");
                    boolean vkApp;
                    // Defaults to 3 when nothing is stored, so the row then shows the user's
                    // player.
                    switch (share.getInt("player", 3)) {
                        case 1:
                            // Falls back to the user's player when the VK app is no longer installed
                            vkApp = VK.checkApp("com.vkontakte.android");
                            settingDesc.setText(vkApp ? "Вконтактовский (VK.com)" : "Пользовательский");
                            if (!vkApp)
                                share.edit().putInt("player", 3).commit();
                            break;
                        case 3:
                            settingDesc.setText("Пользовательский");
                            break;
                    }
                    break;
				case 4:
                    titleItem.setText("Мы ВКонтакте");
                    settingDesc.setText("Вступите обязательно! :)");
                    break;
					case 5:
					titleItem.setText("Наш сайт");
                    settingDesc.setText("Там вся информация и обновления");
					break;
					case 6:
					titleItem.setText("Написать разработчику");
                    settingDesc.setText("Пишите идеи для обновлений :3");
					break;
					case 7:
					titleItem.setText("Выход");
                    // Shows the stored account name if there is one, otherwise a fixed exit label.
                    settingDesc.setText(share.getString("name", "Выход из аккаунта"));
					break;
            }
            return view;
        }
    }

    /**
     * Adapter for the color dialog: one swatch per palette entry, in palette order, so a tapped
     * position maps straight to an entry in colors.
     */
    class colorView extends BaseAdapter {
        @Override
        public int getCount() {
            return colors.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = layoutInflater.inflate(R.layout.item_color, viewGroup, false);
            }
            String col = colors.get(i).get("action");
            // The check mark shows on each entry whose action color equals the stored one. With
            // nothing stored, the default "#212121" marks position 1.
            view.findViewById(R.id.selected).setVisibility(share.getString("actionBarColor", "#212121").equals(col) ? View.VISIBLE : View.GONE);
            // Color.parseColor turns the hex string into an ARGB int for the swatch background.
            view.findViewById(R.id.colorView).setBackgroundDrawable(new ColorDrawable(Color.parseColor(col)));
            return view;
        }
    }
}
