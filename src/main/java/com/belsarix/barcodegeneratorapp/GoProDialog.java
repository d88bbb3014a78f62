/*
 * Shows a full-height dialog offering an upgrade: three text blocks read from raw HTML resources,
 * a price taken from the owning activity, and a buy button. The activity is held through a weak
 * reference, so every use goes through getActivity and may see null. onCreate fills the views and
 * wires the button to onClick. onClick starts the purchase on the activity and then closes the
 * dialog.
 */
package com.belsarix.barcodegeneratorapp;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belsarix.barcodegenerator.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class GoProDialog extends Dialog implements  View.OnClickListener {

    private WeakReference<GeneratorActivity> _activity = null;

    public GoProDialog(GeneratorActivity activity) {
        super(activity, R.style.FullHeightDialog);
        if (activity != null)
        {
            // A null activity leaves the reference null, which getActivity then reports as null.
            _activity = new WeakReference<>(activity);
        }
    }

    private GeneratorActivity getActivity()
    {
        if (_activity == null)
            return null;
        return _activity.get();
    }

    protected Button getBuyButton()
    {
        return findViewById(R.id.buybtn);
    }

    /**
     * Joins the resource's lines with the line breaks removed. Any exception, including one from a
     * missing activity, is swallowed and null is returned; try-with-resources closes the stream
     * either way.
     */
    public String readRawResource(int resource)
    {
        try (InputStream is = getActivity().getResources().openRawResource(resource))
        {
            InputStreamReader reader = new InputStreamReader(is);
            BufferedReader bf = new BufferedReader(reader);
            StringBuilder sb = new StringBuilder();
            while(true)
            {
                String string = bf.readLine();
                if (string == null)
                    break;
                sb.append(string);
            }
            return sb.toString();
        } catch(Throwable e)
        {

        }
        return null;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        try
        {
            // Only the buy button is acted on; the purchase is started before the dialog is
            // dismissed.
            if (view == getBuyButton())
            {
                GeneratorActivity activity = getActivity();
                // If the activity has been collected, the click does nothing and the dialog stays
                // open.
                if (activity == null)
                    return;
                activity.startPurchase();
                dismiss();
            }
        } catch (Throwable e)
        {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        String infotext = null;
        String pricetext = "";

        // All setup runs in one try block, so an exception stops the remaining views from being
        // filled and the stack trace is printed.
        try
        {
            setContentView(R.layout.gopro);
            GeneratorActivity activity = getActivity();
            TextView text = findViewById(R.id.proinfo_text0);
            infotext = readRawResource(R.raw.gopro0);
            text.setText(Html.fromHtml(infotext));
            text.setLinkTextColor(0xFFF5B23D);
            text.setTextColor(0xFF5E5E5E);
            Linkify.addLinks(text, Linkify.ALL);

            text = findViewById(R.id.proinfo_text1);
            infotext = readRawResource(R.raw.gopro1);

            // With no activity this dereference throws, and the catch skips everything after it,
            // including the buy button listener.
            String price = activity._productInfo.price;
            if (price != null)
                pricetext = "<h3>" + price + "</h3>";

            text.setText(Html.fromHtml(infotext));
            text.setLinkTextColor(0xFFF5B23D);
            text.setTextColor(0xFF3B3B3B);
            Linkify.addLinks(text, Linkify.ALL);

            text = findViewById(R.id.pricetext);
            text.setText(Html.fromHtml(pricetext));
            text.setTextColor(0xFF5E5E5E);
            Linkify.addLinks(text, Linkify.ALL);

            text = findViewById(R.id.proinfo_text2);
            infotext = readRawResource(R.raw.gopro2);
            text.setText(Html.fromHtml(infotext));
            text.setLinkTextColor(0xFFF5B23D);
            text.setTextColor(0xFF5E5E5E);
            Linkify.addLinks(text, Linkify.ALL);

            getBuyButton().setOnClickListener(this);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }



    }

}
