/*
 * Small static helpers that build strings from views, fragments, XML parser positions and JSON
 * fields, plus one linear offset formula.
 */
package text;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class TextBuilders {
    /**
     * (a - initialSize) * finalSize + finalOffset; for a=5, initialSize=2, finalSize=3 and
     * finalOffset=1 this gives 3*3+1 = 10.
     */
    public static float computeScaledOffset(float a,float initialSize,float finalSize,float finalOffset) {
        return(a-initialSize)*finalSize+finalOffset;
    }

    public static String appendLayoutDescription(RecyclerView recyclerView, StringBuilder stringBuilder){
        // Prepends a space and uses each object's toString.
        stringBuilder.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter()
                + ", layout:" + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext());
        // Returns the whole builder content, not just the appended part.
        return stringBuilder.toString();
    }

    public static String concatWithFragment(String prefix, Fragment fragment, String suffix){
        // Concatenation turns a null argument into the text "null".
        return prefix+fragment+suffix;
    }

    public static String concat(String a, String b){
        return a+b;
    }

    public static String concat3(String a, String b, String c){
        return a+b+c;
    }

    public static String appendParserPosition(XmlPullParser parser, StringBuilder builder, final String suffix){
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        // Returns the whole builder content, including anything appended earlier.
        return builder.toString();
    }

    public static StringBuilder newStringBuilder(String initialText){
        StringBuilder stringBuilder =new StringBuilder();
        // A null initialText is appended as "null".
        stringBuilder.append(initialText);
        return stringBuilder;
    }

    public static void appendThree(StringBuilder builder, String a, final String b, String c){
        builder.append(a);
        builder.append(b);
        builder.append(c);
    }

    public static void appendFour(StringBuilder builder, String a, final String b, String c, final String d){
        builder.append(a);
        builder.append(b);
        builder.append(c);
        builder.append(d);
    }

    public static void appendJsonField(StringBuilder builder, String field, String separator, JSONObject json, String jsonField){
        builder.append(field);
        builder.append(separator);
        // optString yields a default instead of throwing when jsonField is absent.
        builder.append(json.optString(jsonField));
    }

}
