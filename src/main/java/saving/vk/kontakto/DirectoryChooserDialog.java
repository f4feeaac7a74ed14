/*
 * Lets the user pick a folder by walking down from the canonical external storage root through a
 * chain of AlertDialogs. Each getPath call builds a new dialog that lists the subfolders of dir.
 * Its first entry returns to the root, and tapping an entry dismisses the current dialog and opens
 * one for that path. The positive button passes the folder being shown to the
 * ChosenDirectoryListener.
 */
package saving.vk.kontakto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DirectoryChooserDialog {
    private Context context;

    private String m_sdcardDirectory = "";
    private ChosenDirectoryListener chosenDirectoryListener = null;
    private String m_mainTitle = "";

    public DirectoryChooserDialog(Context context, ChosenDirectoryListener chosenDirectoryListener) {
        this.context = context;
        this.chosenDirectoryListener = chosenDirectoryListener;

        m_sdcardDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        try {
            File f = new File(m_sdcardDirectory);
            // getCanonicalPath resolves links in the path; if it throws, the absolute path is
            // kept.
            m_sdcardDirectory = f.getCanonicalPath();
        } catch (IOException ioe) {}

        String[] split = m_sdcardDirectory.split("/");
        // The last path segment becomes the root title, for example "/storage/emulated/0" gives
        // "0".
        m_mainTitle = split[split.length - 1];

        getPath(m_sdcardDirectory,m_mainTitle);
    }

    public void getPath(final String dir,String title) {
        final ArrayList<String> items = new ArrayList<String>();
        // Index 0 is taken by this entry, so in the click handler which 0 means the root and any
        // other which maps to the folder at items.get(which).
        items.add("На главную");
        File dirs = new File(dir);
        // listFiles returns null for folders that cannot be read
        File[] files = dirs.listFiles();
        // A folder that cannot be read still gets a dialog, with only the return-to-root entry.
        if((dirs.exists() || dirs.isDirectory()) && files != null){
            for (File f : files){
                if (f.isDirectory()){
                    items.add(f.getName());
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Выбор папки /"+title)
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(which==0){
                            getPath(m_sdcardDirectory,m_mainTitle);
                        }else getPath(dir+"/"+items.get(which), items.get(which));
                        dialog.dismiss();
                    }
                }).setPositiveButton("Да, эта папка", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // dir is the folder this dialog lists, not the one last tapped.
                        chosenDirectoryListener.onChosenDir(dir);
                        new goAds(context);
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public interface ChosenDirectoryListener {
        public void onChosenDir(String chosenDir);
    }

}
