package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;

import tw.com.renberio.mebookv3.AbstractBookData;
import tw.com.renberio.mebookv3.AudioCursor;
import tw.com.renberio.mebookv3.Sentence;
import tw.com.renberio.mebookv3.TextCursor;

public class SearchResultAdapter extends BaseAdapter {
    private Context                                         context;
    private String                                          query;
    private ArrayList<AbstractBookData.TimeCode>            results;
    private boolean                                         useBookSource;

    public SearchResultAdapter(Context context, boolean bookSource) {
        results = new ArrayList<>();
        this.context = context;
        useBookSource = bookSource;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setResults(ArrayList<AbstractBookData.TimeCode> data) {
        if ((data == null) || (data.size() <= 0))
            results = new ArrayList<>();
        else
            results = data;
    }

    public int getCount() {
        return results.size();
    }

    public AbstractBookData.TimeCode getItem(int position) {
        return results.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(
                    R.layout.list_cell_read_search, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.textview_search);
        if (textView != null) {
            textView.setText("");

            AbstractBookData.TimeCode timecode = results.get(position);

            int sentence_id = timecode.sentenceId;
            int from_type = timecode.fromType;
            Sentence sentence;
            if (useBookSource)
                sentence = AudioCursor.getInstance().getLineAt(timecode.sourceId, sentence_id);
            else
                sentence = TextCursor.getInstance().getItem(sentence_id);
            if (sentence != null) {
                String content;
                if ((0 == from_type) && (sentence.text != null) && (sentence.text.length() > 0)) {
                    content = AppUtils.formatText(AppUtils.decodeText(sentence.text)).replace("\r\n", "");

                    if ((query != null) && (query.length() > 0)) {
                        SpannableString spannableString = new SpannableString(content);

                        int index = 0;
                        String text = content.toLowerCase();
                        String keyword = query.toLowerCase();
                        while ((index = text.indexOf(keyword, index)) >= 0) {
                            spannableString.setSpan(new ForegroundColorSpan(Color.RED),
                                    index, index + keyword.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            index = index + keyword.length();
                        }
                        textView.setText(spannableString);
                    } else
                        textView.setText(content);
                } else if (1 == from_type) {
                    if ((sentence.translation != null) && (sentence.translation.length() > 0)) {
                        content = AppUtils.formatText(sentence.translation).replace("\r\n", "");

                        if ((query != null) && (query.length() > 0)) {
                            SpannableString spannableString = new SpannableString(content);

                            int index = 0;
                            String text = content.toLowerCase();
                            String keyword = query.toLowerCase();
                            while ((index = text.indexOf(keyword, index)) >= 0) {
                                spannableString.setSpan(new ForegroundColorSpan(Color.RED),
                                        index, index + keyword.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                index = index + keyword.length();
                            }
                            textView.setText(spannableString);
                        } else
                            textView.setText(content);
                    }
                }
            }
        }
        return convertView;
    }
}
