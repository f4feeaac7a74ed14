/*
 * Fetches details of one audio record in the background and lists them in a dialog. The
 * constructor shows a spinner dialog at once. doInBackground asks audio.getById for the id in its
 * first argument, reads the file's length from its URL, and builds the display lines. Errors go to
 * onProgressUpdate and give null. onPostExecute closes VK's database, dismisses the spinner and
 * shows the lines as dialog items.
 */
package saving.vk.kontakto;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAudioInfo extends AsyncTask<String, VKException, ArrayList<String>>
{
	private Context context;
	private ProgressDialog progressDialog;
	private VK VK;



	public GetAudioInfo(Context _context)
	{
		context = _context;
		VK = new VK(context);

		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Получаю информацию...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}



	protected void onProgressUpdate (VKException... error)
	{
		VK.error(error[0]);
		new goAds(context);
	}



	protected ArrayList<String> doInBackground (final String... audioId)
	{
		final ArrayList<String> item = new ArrayList<>();
		final List<NameValuePair> post = new ArrayList<>();
		post.add(new BasicNameValuePair("audios", audioId[0]));

		try{
			// Only the first element of the response array is used.
			JSONObject json = VK.api("audio.getById", post).getJSONArray("response").getJSONObject(0);

			// Size and bitrate need the length from an opened connection; any failure there drops
			// only those two lines, and the rest still shows.
			try
			{
				URL url = new URL(json.getString("url"));
				URLConnection connection = url.openConnection();
				connection.connect();
				int file_size = connection.getContentLength();

				item.add("Размер: "+VK.sizeParse(file_size));
				item.add("Битрейд: "+VK.getBitRate(file_size, json.getInt("duration")));
				((HttpURLConnection) connection).disconnect();
			}catch (Exception e) {}

			// Minutes and seconds are printed. 3725 s shows as 62:05.
			item.add("Продолжительность: "+String.format("%02d:%02d", json.getInt("duration") / 60, json.getInt("duration") % 60));
			item.add("Ссылка: http://vk.com/audio"+json.getInt("owner_id")+"_"+json.getInt("id"));
			item.add("id: "+json.getInt("id"));
			item.add("Прямая ссылка: "+json.getString("url"));
			item.add("Автор: "+json.getString("artist"));
			item.add("Название: "+json.getString("title"));
			// The lyrics entry is added only when the record has a lyrics_id.
			if(json.has("lyrics_id")){ item.add("Показать текст аудиозаписи"); }

			return item;
		} catch(JSONException e){ publishProgress(new VKException[]{new VKException(4).setErrorText("Ошибка доступа")}); }
		  catch(VKException e)  { publishProgress(new VKException[]{e}); }


		return null;
	}



	protected void onPostExecute (final ArrayList<String> item)
	{
		VK.closeDB();
		progressDialog.dismiss();

		// The error has already been shown in onProgressUpdate
		if(item == null){ return; }

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
		.setTitle("Информация")
		.setItems(item.toArray(new String[item.size()]), new DialogInterface.OnClickListener()
		{
			// Whichever item is tapped, the result is the same: goAds is created and the dialog
			// closes.
			public void onClick(DialogInterface dialog, int which)
			{
				new goAds(context);
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
}
