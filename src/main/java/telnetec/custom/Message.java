package telnetec.custom;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

public class Message
{
	/**
	 * Start passes through Start2 to Start3, which shows the mod's message, so calling any of the
	 * three shows it.
	 */
	public static void Start (Context context)
	{
		Start2(context);
	}

	public static void Start2 (Context context)
	{
		Start3(context);
	}

	public static void Start3 (Context context)
	{
		TelnetecCustomMessage(context);
	}
	
	
	public static void TelnetecCustomMessage(Context context)
	{
		String message = "<b>Modded by <font color=#3ec2da>Nova</font></b><br/>"
		+"<b><font color=red>Made exclusive for</font></b><br/><br/>"
		+"<font color=#BEE84E><u>www.modsite.example</u></font>";
		// Toasts queue instead of overlapping, so these four LONG toasts appear one after another.
		Toast.makeText(context,Html.fromHtml(message),Toast.LENGTH_LONG).show();
		// the same message is shown three more times so it stays on screen longer
		Spanned spanned = Html.fromHtml(message);
		Toast.makeText(context,spanned,Toast.LENGTH_LONG).show();
		Toast.makeText(context,spanned,Toast.LENGTH_LONG).show();
		Toast.makeText(context,spanned,Toast.LENGTH_LONG).show();
	}
	

}
