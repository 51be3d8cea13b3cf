/*
 * Static helpers shared across the app, in four groups. The first inflates animators from an XML
 * pull parser: createAnimatorFromXml walks the tags recursively, parseObjectAnimator configures
 * each ValueAnimator or ObjectAnimator, and loadPvh and getPropertyValuesHolder turn attributes
 * and keyframe children into PropertyValuesHolders. The second builds XML request bodies, either
 * directly from strings and JSON or by converting JSON trees generically. The third performs
 * AES/CBC encryption: every cipher path takes the key from getOrCreateKey and the IV from
 * getCipherIv while holding the CryptoLock class monitor. The fourth keeps the current user and
 * session in public static fields: loadSessionInfo and loadUserInfo fill them, and saveSession,
 * saveUserInfo, getInitials and getStorageQuotaText read them back.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.util.Xml;
import android.view.InflateException;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.TypedArrayUtils;
import androidx.core.graphics.PathParser;
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator;

import com.google.android.material.circularreveal.CircularRevealWidget;
import com.melterio.providers.MelterioFileProvider;

import it.fastcloud.drive.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.download.ApiClient;
import app.model.FileEntry;
import app.toast.PasscodeBaseActivity;
import storage.CryptoLock;
import storage.StorageArea;

public class AppUtils {
    /**
     * Filled by loadSessionInfo from general.invitationSettings and persisted by saveSession; it
     * is 0 when the server omits the value, because optInt defaults to 0.
     */
    public static int maxInvitationValidity;
    /**
     * saveAvatar writes this bitmap to storage as PNG and does nothing while it is null.
     */
    public static Bitmap avatarBitmap;
    public static String cachedValueF;
    /**
     * userRef is set by loadSessionInfo; the name and email fields are set by loadUserInfo and
     * written back by saveUserInfo, and getInitials reads firstName and lastName.
     */
    public static String userRef, firstName, lastName, displayName, email;
    /**
     * showSharedByMe comes from the currentSession object in loadSessionInfo and is persisted by
     * saveSession.
     */
    public static boolean flagB, showSharedByMe, flagQ;
    /**
     * calculatedQuota is -1 when the sla object lacks it; foldersSize is a byte count; timeOffset
     * is local time minus GMT in milliseconds, so a local clock two hours ahead gives 7,200,000.
     */
    public static long calculatedQuota, foldersSize, timeOffset;
    public static Method cachedMethod, cachedMethodP;
    public static String cachedValueE;
    public static String sharedWithMeHref, usersHref;

    /**
     * Compared against the parsed set ordering: 0, which is also the default when the attribute is
     * absent, plays children together; any other value plays them one after another.
     */
    private static final int TOGETHER = 0;
    /**
     * Codes compared against the parsed valueType attribute. UNDEFINED is the default passed when
     * that attribute is absent, and it makes the parsers infer color or float from the values
     * themselves.
     */
    private static final int VALUE_TYPE_FLOAT = 0;
    private static final int VALUE_TYPE_INT = 1;
    private static final int VALUE_TYPE_PATH = 2;
    private static final int VALUE_TYPE_COLOR = 3;
    private static final int VALUE_TYPE_UNDEFINED = 4;

    // Attribute sets read by the animator parser; each index below matches a position here.
    private static final int[] STYLEABLE_ANIMATOR = {android.R.attr.interpolator, android.R.attr.duration,
            android.R.attr.startOffset, android.R.attr.repeatCount, android.R.attr.repeatMode,
            android.R.attr.valueFrom, android.R.attr.valueTo, android.R.attr.valueType};
    /**
     * Only ordering at index 0 is read, by the set branch of createAnimatorFromXml.
     */
    private static final int[] STYLEABLE_ANIMATOR_SET = {android.R.attr.ordering};
    /**
     * Read by position: valueFrom 0, valueTo 1, valueType 2, propertyName 3. These match the
     * literal indices that createAnimatorFromXml passes when it reads a propertyValuesHolder tag.
     */
    private static final int[] STYLEABLE_PROPERTY_VALUES_HOLDER = {android.R.attr.valueFrom,
            android.R.attr.valueTo, android.R.attr.valueType, android.R.attr.propertyName};
    /**
     * Read by position: value 0, interpolator 1, valueType 2, fraction 3. loadPvh uses exactly
     * these indices for each keyframe tag.
     */
    private static final int[] STYLEABLE_KEYFRAME = {android.R.attr.value, android.R.attr.interpolator,
            android.R.attr.valueType, android.R.attr.fraction};
    /**
     * Read by position in parseObjectAnimator: propertyName 0, pathData 1, propertyXName 2,
     * propertyYName 3. This set is obtained only for an objectAnimator.
     */
    private static final int[] STYLEABLE_PROPERTY_ANIMATOR = {android.R.attr.propertyName,
            android.R.attr.pathData, android.R.attr.propertyXName, android.R.attr.propertyYName};

    /**
     * Interpolates between two morphable path data node arrays, reusing one result array.
     */
    private static class PathDataEvaluator implements TypeEvaluator<PathParser.PathDataNode[]> {
        /**
         * The array returned by every call. It is rebuilt only when still null or when its shape
         * can no longer morph with the start nodes, so ongoing frames allocate nothing.
         */
        private PathParser.PathDataNode[] nodes;

        /**
         * The same array instance comes back on each call and is overwritten by the next one, so a
         * caller that needs a frame's value later must copy it.
         */
        @Override
        public PathParser.PathDataNode[] evaluate(float fraction, PathParser.PathDataNode[] start,
                                                  PathParser.PathDataNode[] end) {
            // Deep copying start gives a node array of the right structure, and
            // interpolatePathDataNodes then overwrites its values in place for this fraction.
            if (nodes == null || !PathParser.canMorph(nodes, start)) {
                nodes = PathParser.deepCopyNodes(start);
            }
            PathParser.interpolatePathDataNodes(nodes, start, end, fraction);
            return nodes;
        }
    }

    /**
     * Recursively parses the children of the current tag until the end tag at the depth where it
     * started, and returns the last animator parsed at this level. When parent is non-null, each
     * animator found is also collected and handed to parent in sequenceOrdering order. For
     * example, a set with ordering 1 holding two objectAnimators yields a nested call that
     * collects both and calls playSequentially on the set.
     */
    public static Animator createAnimatorFromXml(Context context, Resources resources, Resources.Theme th, XmlPullParser parser,
                             AttributeSet attrs, AnimatorSet parent, int sequenceOrdering, float pathErrorScale) throws XmlPullParserException, IOException {

        Animator anim = null;
        ArrayList<Animator> childAnims = null;

        int type;
        // The starting depth tells this level's closing tag apart from the closing tags of nested
        // children.
        int depth = parser.getDepth();

        // Keeps reading while the event is anything other than an end tag, or an end tag deeper
        // than the start; it also stops at the end of the document so malformed input cannot loop
        // forever.
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {

            // Text and deeper end tags carry nothing to build, so only start tags are handled.
            if (type != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            // A propertyValuesHolder tag does not create an animator: it attaches values to the
            // animator parsed just before it, so that animator must not be added to the children a
            // second time.
            boolean gotValues = false;

            if (name.equals("objectAnimator")) {
                // Passing a fresh ObjectAnimator makes parseObjectAnimator also read the property
                // name and pathData attributes; the plain animator tag passes null and gets a
                // ValueAnimator.
                anim = parseObjectAnimator(context, resources, th, attrs, new ObjectAnimator(), pathErrorScale, parser);
            } else if (name.equals("animator")) {
                anim = parseObjectAnimator(context, resources, th, attrs, null, pathErrorScale, parser);
            } else if (name.equals("set")) {
                anim = new AnimatorSet();
                // The ordering attribute is read before recursing so the nested call knows how to
                // combine this set's children; the typed array is recycled only after the
                // recursion returns.
                TypedArray array = TypedArrayUtils.obtainAttributes(resources, th, attrs, STYLEABLE_ANIMATOR_SET);
                int ordering = TypedArrayUtils.getNamedInt(array, parser, "ordering", 0, TOGETHER);

                // The nested call fills this set with its own children; its return value is not
                // needed here because anim already refers to the set.
                createAnimatorFromXml(context, resources, th, parser, attrs, (AnimatorSet) anim, ordering, pathErrorScale);
                array.recycle();
            } else if (name.equals("propertyValuesHolder")) {
                PropertyValuesHolder[] values = null;
                TypedArray array;
                // This AttributeSet reads through the live parser, so it reflects whichever tag
                // the parser is positioned on when attributes are obtained below.
                AttributeSet pvAttrs = Xml.asAttributeSet(parser);
                ArrayList<PropertyValuesHolder> valuesList = null;

                // Consumes sibling propertyValuesHolder tags and stops at the first end tag it
                // meets. loadPvh has already consumed each holder's own end tag, so that stop is
                // the end of the enclosing element or the document.
                while (true) {
                    int event = parser.getEventType();

                    if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
                        break;
                    } else if (event == XmlPullParser.START_TAG) {
                        if (parser.getName().equals("propertyValuesHolder")) {
                            array = TypedArrayUtils.obtainAttributes(resources, th, pvAttrs,
                                    STYLEABLE_PROPERTY_VALUES_HOLDER);
                            String propertyName = TypedArrayUtils.getNamedString(array, parser, "propertyName", 3);

                            int valueType = TypedArrayUtils.getNamedInt(array, parser, "valueType", 2, VALUE_TYPE_UNDEFINED);
                            // Keyframe children take precedence; loadPvh returns null when the
                            // holder has none, and only then are the plain valueFrom and valueTo
                            // attributes at indices 0 and 1 used.
                            PropertyValuesHolder pvh = loadPvh(context, resources, th, parser, propertyName, valueType);

                            if (pvh == null) {
                                pvh = getPropertyValuesHolder(array, valueType, 0, 1, propertyName);
                            }

                            if (pvh != null) {
                                if (valuesList == null) {
                                    valuesList = new ArrayList<>();
                                }

                                valuesList.add(pvh);
                            }

                            array.recycle();
                        }
                    }

                    // Advances past the event just examined; without this the loop would examine
                    // the same event forever.
                    parser.next();
                }

                // Holders are collected in document order and copied into an array of exactly that
                // size for setValues.
                if (valuesList != null) {
                    values = new PropertyValuesHolder[valuesList.size()];

                    for (int i = 0, count = values.length; i < count; i++) {
                        values[i] = valuesList.get(i);
                    }
                }

                // The values replace whatever holders the preceding animator already had. When no
                // ValueAnimator precedes the tag, anim is null or an AnimatorSet and the collected
                // holders are not applied.
                if (values != null && anim instanceof ValueAnimator) {
                    ((ValueAnimator) anim).setValues(values);
                }

                gotValues = true;
            } else {
                // Any tag other than the four handled names ends inflation with an unchecked
                // exception.
                throw new RuntimeException("Unknown animator name: " + parser.getName());
            }

            // Children are collected only when there is a parent set to receive them; at the top
            // level the last animator is simply returned.
            if (parent != null && !gotValues) {
                if (childAnims == null) {
                    childAnims = new ArrayList<>();
                }

                childAnims.add(anim);
            }
        }

        // No children means the parent set is left without any play configuration.
        if (parent != null && childAnims != null) {
            Animator[] animsArray = new Animator[childAnims.size()];

            int index = 0;
            for (Animator a : childAnims) {
                animsArray[index++] = a;
            }

            // Example: ordering 0 (TOGETHER) starts all children at once; ordering 1 chains them
            // so each starts when the previous one ends.
            if (sequenceOrdering == TOGETHER) {
                parent.playTogether(animsArray);
            } else {
                parent.playSequentially(animsArray);
            }
        }

        // For a top-level call this is the root animator; for a nested call the caller ignores it.
        return anim;
    }

    /**
     * Builds a holder from the valueFrom and valueTo entries at the given typed array indices,
     * inferring a color or float type when valueType is UNDEFINED. Example: valueFrom set to a
     * color and valueTo absent infers color, reads the color int and returns a one-value int
     * holder that blends with ArgbEvaluator. The method can return null, for an int or color type
     * with neither value, or for a path type whose strings both parse to null.
     */
    public static PropertyValuesHolder getPropertyValuesHolder(TypedArray array, int valueType, int valueFromId,
                                                               int valueToId, String propertyName) {
        // peekValue yields null for an attribute that was not given, and that null drives every
        // has-from and has-to branch below.
        TypedValue tvFrom = array.peekValue(valueFromId);
        boolean hasFrom = (tvFrom != null);
        int fromType = hasFrom ? tvFrom.type : 0;
        TypedValue tvTo = array.peekValue(valueToId);
        boolean hasTo = (tvTo != null);
        int toType = hasTo ? tvTo.type : 0;

        // One color-typed end is enough to make the whole holder a color animation, so a color
        // paired with a plain number is read as ints.
        if (valueType == VALUE_TYPE_UNDEFINED) {
            if ((hasFrom && isColorType(fromType)) || (hasTo && isColorType(toType))) {
                valueType = VALUE_TYPE_COLOR;
            } else {
                valueType = VALUE_TYPE_FLOAT;
            }
        }

        boolean getFloats = (valueType == VALUE_TYPE_FLOAT);
        PropertyValuesHolder returnValue = null;

        // Path strings become PathDataNode arrays that PathDataEvaluator morphs between. Both ends
        // present need matching structure, otherwise inflation fails with InflateException.
        if (valueType == VALUE_TYPE_PATH) {
            String fromString = array.getString(valueFromId);
            String toString = array.getString(valueToId);
            PathParser.PathDataNode[] nodesFrom = PathParser.createNodesFromPathData(fromString);
            PathParser.PathDataNode[] nodesTo = PathParser.createNodesFromPathData(toString);

            if (nodesFrom != null || nodesTo != null) {
                if (nodesFrom != null) {
                    PathDataEvaluator evaluator = new PathDataEvaluator();

                    if (nodesTo != null) {
                        if (PathParser.canMorph(nodesFrom, nodesTo)) {
                            returnValue = PropertyValuesHolder.ofObject(propertyName, evaluator, nodesFrom, nodesTo);
                        } else {
                            throw new InflateException(" Can't morph from " + fromString + " to " + toString);
                        }
                    } else {
                        // Only the start path is present, so the holder gets a single value, which
                        // the animator treats as its end value.
                        returnValue = PropertyValuesHolder.ofObject(propertyName, evaluator, new Object[]{nodesFrom});
                    }
                } else if (nodesTo != null) {
                    returnValue = PropertyValuesHolder.ofObject(propertyName, new PathDataEvaluator(), new Object[]{nodesTo});
                }
            }
        } else {

            // ArgbEvaluator is chosen only for colors; float and int holders keep their default
            // evaluators.
            ArgbEvaluator evaluator = (valueType == VALUE_TYPE_COLOR) ? ArgbEvaluator.getInstance() : null;

            if (getFloats) {
                float valueFrom = 0.0f;
                if (hasFrom) {
                    // Dimension values are converted to pixels for the current display by
                    // getDimension, while other values are read as raw floats.
                    if (fromType == TypedValue.TYPE_DIMENSION) {
                        valueFrom = array.getDimension(valueFromId, 0.0f);
                    } else {
                        valueFrom = array.getFloat(valueFromId, 0.0f);
                    }
                    if (hasTo) {
                        float valueTo = (toType == TypedValue.TYPE_DIMENSION) ? array.getDimension(valueToId, 0.0f) : array.getFloat(valueToId, 0.0f);
                        returnValue = PropertyValuesHolder.ofFloat(propertyName, valueFrom, valueTo);
                    } else {
                        returnValue = PropertyValuesHolder.ofFloat(propertyName, valueFrom);
                    }
                } else {
                    // Here valueFrom is missing; if valueTo is missing too, toType is 0 and
                    // getFloat returns its default, so the holder holds a single 0.
                    float valueTo = (toType == TypedValue.TYPE_DIMENSION) ? array.getDimension(valueToId, 0.0f) : array.getFloat(valueToId, 0.0f);
                    returnValue = PropertyValuesHolder.ofFloat(propertyName, valueTo);
                }
            } else {
                // This branch covers both the int and color types. Each end is read as a truncated
                // dimension, a color or a plain int, depending on its own typed value type.
                int valueFrom = 0;
                if (hasFrom) {
                    if (fromType == TypedValue.TYPE_DIMENSION) {
                        valueFrom = (int) array.getDimension(valueFromId, 0.0f);
                    } else if (isColorType(fromType)) {
                        valueFrom = array.getColor(valueFromId, 0);
                    } else {
                        valueFrom = array.getInt(valueFromId, 0);
                    }
                    if (hasTo) {
                        int valueTo = (toType == TypedValue.TYPE_DIMENSION) ? (int) array.getDimension(valueToId, 0.0f) : isColorType(toType) ? array.getColor(valueToId, 0) : array.getInt(valueToId, 0);
                        returnValue = PropertyValuesHolder.ofInt(propertyName, valueFrom, valueTo);
                    } else {
                        returnValue = PropertyValuesHolder.ofInt(propertyName, valueFrom);
                    }
                } else if (hasTo) {
                    // With neither end present returnValue stays null, unlike the float branch.
                    int valueTo = (toType == TypedValue.TYPE_DIMENSION) ? (int) array.getDimension(valueToId, 0.0f) : isColorType(toType) ? array.getColor(valueToId, 0) : array.getInt(valueToId, 0);
                    returnValue = PropertyValuesHolder.ofInt(propertyName, valueTo);
                }
            }

            // Without ArgbEvaluator a color holder would interpolate the packed ARGB int
            // arithmetically and produce wrong colors between the ends.
            if (returnValue != null && evaluator != null) {
                returnValue.setEvaluator(evaluator);
            }
        }

        return returnValue;
    }

    /**
     * Reads keyframe children of a propertyValuesHolder and builds a keyframe holder from them,
     * returning null when there are none. Missing fractions are filled in so the result runs from
     * 0 to 1. When the type is UNDEFINED it is inferred from the first keyframe's value: color if
     * that value is a color, float otherwise.
     */
    private static PropertyValuesHolder loadPvh(Context context, Resources res, Resources.Theme th,
                                                XmlPullParser parser, String propertyName, int valueType) throws XmlPullParserException, IOException {

        PropertyValuesHolder value = null;
        ArrayList<Keyframe> keyframes = null;

        int type;
        // The loop ends at the holder's own end tag. For a holder without children that is the
        // very next event.
        while ((type = parser.next()) != XmlPullParser.END_TAG && type != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();

            if (name.equals("keyframe")) {
                // Inference happens only once, on the first keyframe; every later keyframe is read
                // with the type fixed here.
                if (valueType == VALUE_TYPE_UNDEFINED) {
                    valueType = VALUE_TYPE_FLOAT;
                    TypedArray array = TypedArrayUtils.obtainAttributes(res, th, Xml.asAttributeSet(parser), STYLEABLE_KEYFRAME);

                    TypedValue typedValue = TypedArrayUtils.peekNamedValue(array, parser, "value", 0);
                    boolean hasValue = (typedValue != null);

                    if (hasValue && isColorType(typedValue.type)) {
                        valueType = VALUE_TYPE_COLOR;
                    }

                    array.recycle();
                }

                TypedArray array = TypedArrayUtils.obtainAttributes(res, th, Xml.asAttributeSet(parser), STYLEABLE_KEYFRAME);
                Keyframe keyframe = null;

                // A fraction of -1 marks the keyframe as unplaced; the passes after the loop give
                // it a position.
                float fraction = TypedArrayUtils.getNamedFloat(array, parser, "fraction", 3, -1.0f);
                TypedValue typedValue = TypedArrayUtils.peekNamedValue(array, parser, "value", 0);
                boolean hasValue = (typedValue != null);

                if (valueType == VALUE_TYPE_UNDEFINED) {
                    valueType = VALUE_TYPE_FLOAT;

                    if (hasValue && isColorType(typedValue.type)) {
                        valueType = VALUE_TYPE_COLOR;
                    }
                }

                // A keyframe with a value is typed by valueType. Color keyframes are stored as
                // ints and later blended by the ArgbEvaluator set at the end.
                if (hasValue) {
                    switch (valueType) {
                        case VALUE_TYPE_FLOAT:
                            float floatValue = TypedArrayUtils.getNamedFloat(array, parser, "value", 0, 0.0f);
                            keyframe = Keyframe.ofFloat(fraction, floatValue);
                            break;
                        case VALUE_TYPE_COLOR:
                        case VALUE_TYPE_INT:
                            int intValue = TypedArrayUtils.getNamedInt(array, parser, "value", 0, 0);
                            keyframe = Keyframe.ofInt(fraction, intValue);
                            break;
                    }
                } else {
                    // A keyframe without a value keeps only its type and fraction.
                    keyframe = (valueType == VALUE_TYPE_FLOAT) ?
                            Keyframe.ofFloat(fraction) : Keyframe.ofInt(fraction);
                }

                // A per-keyframe interpolator shapes the segment that ends at this keyframe; it is
                // only loaded when a positive resource id is given.
                int resID = TypedArrayUtils.getNamedResourceId(array, parser, "interpolator", 1, 0);
                if (resID > 0) {
                    keyframe.setInterpolator(loadInterpolator(context, resID));
                }

                array.recycle();

                if (keyframe != null) {
                    if (keyframes == null) {
                        keyframes = new ArrayList<>();
                    }
                    keyframes.add(keyframe);
                }
                // Skips the keyframe's own end tag so the loop condition does not mistake it for
                // the holder's end.
                parser.next();
            }
        }

        int count;
        // The fixes below make the keyframe list span exactly 0 to 1. Example: fractions 0.2 and
        // 0.6 gain a value-less keyframe at 1 and then one at 0, giving 0, 0.2, 0.6, 1.
        if (keyframes != null && (count = keyframes.size()) > 0) {

            Keyframe firstKeyframe = keyframes.get(0);
            Keyframe lastKeyframe = keyframes.get(count - 1);
            float endFraction = lastKeyframe.getFraction();
            // An unplaced last keyframe is moved to 1; a placed one below 1 keeps its fraction and
            // gets a copy of its type appended at 1.
            if (endFraction < 1) {
                if (endFraction < 0) {
                    lastKeyframe.setFraction(1);
                } else {
                    keyframes.add(keyframes.size(), createKeyframe(lastKeyframe, 1));
                    ++count;
                }
            }

            // The original first keyframe is read here, because appending at the end did not shift
            // index 0.
            float startFraction = firstKeyframe.getFraction();

            if (startFraction != 0) {
                if (startFraction < 0) {
                    firstKeyframe.setFraction(0);
                } else {
                    keyframes.add(0, createKeyframe(firstKeyframe, 0));
                    ++count;
                }
            }

            Keyframe[] keyframeArray = new Keyframe[count];
            keyframes.toArray(keyframeArray);

            // Keyframes without a fraction are spread evenly between their known neighbours.
            for (int i = 0; i < count; ++i) {
                Keyframe keyframe = keyframeArray[i];
                if (keyframe.getFraction() < 0) {

                    if (i == 0) {
                        keyframe.setFraction(0);

                    } else if (i == count - 1) {
                        keyframe.setFraction(1);

                    } else {
                        // Spreads a run of unplaced keyframes evenly. Example: fractions 0, -1,
                        // -1, 0.9 at i = 1 find the run ends at index 2, so gap = 0.9, step = 0.9
                        // / 3 = 0.3, and indices 1 and 2 become 0.3 and 0.6.
                        int prevKnownKeyframeIndex = i;
                        int j = i + 1;
                        // The scan stops before the last index because the last keyframe always
                        // has a fraction by now.
                        while (j < count - 1 && !(keyframeArray[j].getFraction() >= 0)) {
                            prevKnownKeyframeIndex = j;
                            ++j;
                        }
                        // Both neighbours are known: index i - 1 was placed earlier in the loop,
                        // and prevKnownKeyframeIndex + 1 is the first placed keyframe after the
                        // run.
                        float gap = keyframeArray[prevKnownKeyframeIndex + 1].getFraction() - keyframeArray[i - 1].getFraction();
                        float intermediateGap = gap / ((prevKnownKeyframeIndex - i) + 2);
                        for (int k = i; k <= prevKnownKeyframeIndex; ++k) {
                            keyframeArray[k].setFraction(keyframeArray[k - 1].getFraction() + intermediateGap);
                        }
                    }
                }
            }
            // A color type gets ArgbEvaluator so the int keyframes blend per channel.
            value = PropertyValuesHolder.ofKeyframe(propertyName, keyframeArray);
            if (valueType == VALUE_TYPE_COLOR) {
                value.setEvaluator(ArgbEvaluator.getInstance());
            }
        }
        return value;
    }

    /**
     * Configures anim, or a new ValueAnimator when anim is null, from the current tag's
     * attributes. Defaults are a duration of 300 ms, a start delay of 0, a repeat count of 0 and
     * RESTART mode. Values come only when both valueFrom and valueTo are present. For an
     * objectAnimator, pathData is sampled into X and Y float arrays; without pathData the property
     * name is set instead.
     */
    public static ValueAnimator parseObjectAnimator(Context context, Resources res, Resources.Theme theme,
                                                     AttributeSet attrs, ValueAnimator anim, float pathErrorScale, XmlPullParser parser) {
        TypedArray array = TypedArrayUtils.obtainAttributes(res, theme, attrs, STYLEABLE_ANIMATOR);
        // Only an objectAnimator (anim given) reads the property and path attributes.
        TypedArray pathDataArray = anim == null ? null : TypedArrayUtils.obtainAttributes(res, theme, attrs, STYLEABLE_PROPERTY_ANIMATOR);

        ValueAnimator returnValue = (anim == null) ? new ValueAnimator() : anim;

        // Defaults come from the last argument of getNamedInt when the attribute is missing, so a
        // tag without duration runs for 300 ms.
        long duration = TypedArrayUtils.getNamedInt(array, parser, "duration", 1, 300);
        long startDelay = TypedArrayUtils.getNamedInt(array, parser, "startOffset", 2, 0);
        int valueType = TypedArrayUtils.getNamedInt(array, parser, "valueType", 7, VALUE_TYPE_UNDEFINED);

        // Only one of the two values being present leaves the animator without holders from this
        // method.
        if (TypedArrayUtils.hasAttribute(parser, "valueFrom") && TypedArrayUtils.hasAttribute(parser, "valueTo")) {
            if (valueType == VALUE_TYPE_UNDEFINED) {
                TypedValue tvFrom = array.peekValue(5);
                boolean hasFrom = (tvFrom != null);
                int fromType = hasFrom ? tvFrom.type : 0;
                TypedValue tvTo = array.peekValue(6);
                boolean hasTo = (tvTo != null);
                int toType = hasTo ? tvTo.type : 0;
                valueType = ((hasFrom && isColorType(fromType)) || (hasTo && isColorType(toType))) ?
                        VALUE_TYPE_COLOR : VALUE_TYPE_FLOAT;
            }
            // The holder gets an empty property name. For an objectAnimator without pathData,
            // setPropertyName below supplies the name.
            PropertyValuesHolder pvh = getPropertyValuesHolder(array, valueType, 5, 6, "");
            if (pvh != null) {
                returnValue.setValues(pvh);
            }
        }

        returnValue.setDuration(duration);
        returnValue.setStartDelay(startDelay);
        returnValue.setRepeatCount(TypedArrayUtils.getNamedInt(array, parser, "repeatCount", 3, 0));
        returnValue.setRepeatMode(TypedArrayUtils.getNamedInt(array, parser, "repeatMode", 4, ValueAnimator.RESTART));

        if (pathDataArray != null) {
            // This cast holds because pathDataArray is only obtained when anim was passed in, and
            // createAnimatorFromXml passes only an ObjectAnimator.
            ObjectAnimator oa = (ObjectAnimator) returnValue;
            String pathData = TypedArrayUtils.getNamedString(pathDataArray, parser, "pathData", 1);

            if (pathData != null) {
                String xName = TypedArrayUtils.getNamedString(pathDataArray, parser, "propertyXName", 2);
                String yName = TypedArrayUtils.getNamedString(pathDataArray, parser, "propertyYName", 3);

                // A path drives one or two float properties, so at least one target name is
                // required.
                if (xName == null && yName == null) {
                    throw new InflateException(pathDataArray.getPositionDescription() +
                            " propertyXName or propertyYName is needed for PathData");
                }

                Path path = PathParser.createPathFromPathData(pathData);
                // Halving the error scale doubles the sample density before the 100-point cap
                // applies.
                pathErrorScale = pathErrorScale * 0.5f;

                PathMeasure pathMeasure = new PathMeasure(path, false);
                int contourIndex = 0;
                ArrayList<Float> contourLengths = new ArrayList<>();
                // Holds cumulative contour start distances. Example: contours of lengths 30 and 70
                // give 0, 30, 100.
                contourLengths.add(0f);
                float totalLength = 0;

                do {

                    float pathLength = pathMeasure.getLength();
                    totalLength += pathLength;
                    contourLengths.add(totalLength);
                } while (pathMeasure.nextContour());

                // The first pass advanced the measure past the last contour, so a new measure
                // starts sampling again from the first.
                pathMeasure = new PathMeasure(path, false);

                // Example: a total length of 200 with pathErrorScale 1 gives 200 / 0.5 + 1 = 401
                // points, capped at 100, so step = 200 / 99, about 2.02.
                final int numPoints = Math.min(100, (int) (totalLength / pathErrorScale) + 1);
                float[] mX = new float[numPoints];
                float[] mY = new float[numPoints];
                float[] position = new float[2];
                float step = totalLength / (numPoints - 1);
                float currentDistance = 0;

                for (int i = 0; i < numPoints; ++i) {

                    // getPosTan takes a distance within the current contour, so the accumulated
                    // start of that contour is subtracted.
                    pathMeasure.getPosTan(currentDistance - contourLengths.get(contourIndex), position, null);
                    mX[i] = position[0];
                    mY[i] = position[1];

                    currentDistance += step;

                    // The index moves to the next contour once the running distance passes its
                    // end; the measure is advanced in step so both stay aligned.
                    if ((contourIndex + 1 < contourLengths.size()) &&
                            (currentDistance > contourLengths.get(contourIndex + 1))) {
                        contourIndex++;
                        pathMeasure.nextContour();
                    }
                }

                PropertyValuesHolder x = null;
                PropertyValuesHolder y = null;

                if (xName != null) {
                    x = PropertyValuesHolder.ofFloat(xName, mX);
                }
                if (yName != null) {
                    y = PropertyValuesHolder.ofFloat(yName, mY);
                }

                // The check above guarantees that at least one of x or y exists, so setValues
                // always receives a non-null holder.
                if (x == null) {
                    oa.setValues(y);
                } else if (y == null) {
                    oa.setValues(x);
                } else {
                    oa.setValues(x, y);
                }
            } else {
                // The name comes from index 0 of the property animator attributes and applies to
                // the holders already set.
                String propertyName = TypedArrayUtils.getNamedString(pathDataArray, parser, "propertyName", 0);
                oa.setPropertyName(propertyName);
            }
        }

        int resID = 0;
        // The interpolator is loaded only when the attribute is actually on the tag, which avoids
        // reading a theme-inherited value at index 0.
        if (TypedArrayUtils.hasAttribute(parser, "interpolator")) {
            resID = array.getResourceId(0, 0);
        }
        if (resID > 0) {
            returnValue.setInterpolator(loadInterpolator(context, resID));
        }

        // Both typed arrays are recycled at the end, after every read from them has finished.
        array.recycle();
        if (pathDataArray != null) {
            pathDataArray.recycle();
        }
        return returnValue;
    }

    /**
     * Linear interpolation: t = 0 gives a and t = 1 gives b, and t outside 0 to 1 extrapolates.
     * Example: lerp(10, 20, 0.25) = 7.5 + 5 = 12.5.
     */
    public static float lerp(float a, float b, float t) {
        return (1 - t) * a + t * b;
    }

    /**
     * Euclidean distance between two points; hypot avoids overflow in the intermediate squares.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * Plays two animators together. One moves the widget's RevealInfo toward the end circle
     * through its property; the other is the platform circular reveal clip, which starts from the
     * radius currently in RevealInfo. A null RevealInfo throws, so callers must set one first.
     */
    public static Animator createRevealAnimator(final CircularRevealWidget target, float centerX, float centerY, float endRadius) {
        Animator revealAnimator = ObjectAnimator.ofObject(target, CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL,
                CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL, new CircularRevealWidget.RevealInfo(centerX, centerY, endRadius));
        CircularRevealWidget.RevealInfo info = target.getRevealInfo();
        if (info == null) {
            throw new IllegalStateException("Caller must set a non-null RevealInfo before calling this.");
        }
        // Centre coordinates are truncated to ints because the platform API takes integer pixels.
        Animator circularRevealAnimator =
                ViewAnimationUtils.createCircularReveal(
                        (View) target, (int) centerX, (int) centerY, info.radius, endRadius);
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(revealAnimator, circularRevealAnimator);
        return animSet;
    }

    /**
     * Returns a value-less keyframe at fraction value with the same type as keyframe: float, int,
     * or object for anything else. loadPvh uses it to pad the list at 0 and 1.
     */
    public static Keyframe createKeyframe(Keyframe keyframe, float value) {
        return keyframe.getType() == float.class
                ? Keyframe.ofFloat(value)
                : keyframe.getType() == int.class ? Keyframe.ofInt(value) : Keyframe.ofObject(value);
    }

    /**
     * The uri receives read permission always and write permission only when editable. NEW_TASK
     * lets the intent be started from a non-activity context.
     */
    public static Intent createViewIntent(Uri uri, boolean editable) {
        int flags = editable
                ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        return new Intent(Intent.ACTION_VIEW).setData(uri).addFlags(flags);
    }

    /**
     * A resource reference is resolved through AppCompatResources first. If the entry is an inline
     * color, has no value, or resolves to null, the typed array's own color state list is
     * returned, which may itself be null.
     */
    public static ColorStateList getColorStateList(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            int id = a.getResourceId(index, 0);
            if (id != 0) {
                ColorStateList value = AppCompatResources.getColorStateList(context, id);
                if (value != null) {
                    return value;
                }
            }
        }
        return a.getColorStateList(index);
    }

    /**
     * Maps integer tint mode codes to PorterDuff modes; any code not listed, such as 0, returns
     * defaultValue.
     */
    public static PorterDuff.Mode parsePorterDuffMode(int value, PorterDuff.Mode defaultValue) {
        switch (value) {
            case 3:
                return PorterDuff.Mode.SRC_OVER;
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                return PorterDuff.Mode.ADD;
            default:
                return defaultValue;
        }
    }

    /**
     * Builds text made of the preposition string, then the bold parent folder name, then
     * optionally a bullet and the entry's time label. Example: a parent path ending in /My%20Docs
     * yields the folder name My Docs in bold.
     */
    public static SpannableStringBuilder buildLocationLabel(Context context, FileEntry entry) {
        String parentPath = entry.getParentPath();

        // The fixed root path shows the localized drive label instead of its last segment; any
        // other path shows its URL-decoded last segment.
        String parentName = "/ServicesPortal/webdav".equals(parentPath)?
                context.getString(R.string.fileBrowserNavigationCloudDrive) :
                Uri.decode(parentPath.substring(parentPath.lastIndexOf('/') + 1));

        String preposition = context.getString(R.string.in) + " ";
        int prepositionCount = preposition.length();
        int folderCount = parentName.length();
        // The bold range is computed before the time label is appended, so only the folder name is
        // bold.
        int locationTextCount = prepositionCount + folderCount;
        String timeLabel = entry.getPrettyTime(context);

        SpannableStringBuilder location = new SpannableStringBuilder(preposition + parentName);

        if (timeLabel != null) {
            location.append(" \u2022 ").append(timeLabel);
        }

        location.setSpan(new StyleSpan(Typeface.BOLD), prepositionCount, locationTextCount, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return location;
    }

    public static Interpolator loadInterpolator(Context context, int resID) {
        return AnimationUtils.loadInterpolator(context, resID);
    }

    /**
     * Both the used size and the quota are formatted in 1024-based units, whatever the platform
     * version.
     */
    public static String getStorageQuotaText(Context context) {
        return context.getString(R.string.storageQuota, formatFileSizeUnits(context, foldersSize, false),
                formatFileSizeUnits(context, calculatedQuota, false));
    }

    /**
     * Uses 1000-based units from API 26 onward and 1024-based units below it.
     */
    public static String formatFileSize(Context context, long size) {
        return formatFileSizeUnits(context, size, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    /**
     * Exactly 0 or 1 byte gets its own string. Otherwise the value is divided while it stays
     * strictly above unit, and printed with one decimal plus the unit label. Example: 1536 bytes
     * in 1024 units gives 1.5 with the kilobyte string, while exactly 1024 stays 1024.0 bytes
     * because the test is strictly greater.
     */
    public static String formatFileSizeUnits(Context context, final long bytes, boolean useSiUnits) {
        if (bytes == 0) {
            return context.getString(R.string.zeroBytes);
        } else if (bytes == 1) {
            return context.getString(R.string.oneByte);
        }

        final int unit = useSiUnits ? 1000 : 1024;

        double value = bytes;
        int id = 0;
        int[] ids = {R.string.bytes, R.string.kiloByte, R.string.megaByte,
                R.string.gigaByte, R.string.teraByte, R.string.petaByte};

        while (value > unit && id < ids.length) {
            ++id;
            value /= unit;
        }

        return new DecimalFormat("#.0").format(value) + " " + context.getString(ids[id]);
    }

    /**
     * Both url and email pass through escapeXml before insertion, so characters such as & or <
     * cannot break the markup.
     */
    public static String buildPreVerifyShareXml(String url, String email) {
        return "<obj>" +
                "<att id=\"type\"><val>user-defined</val></att>" +
                "<att id=\"name\"><val>preVerifySingleShare</val></att>" +
                "<att id=\"param\">" +
                "<obj class=\"PreVerifyShareParam\">" +
                "<att id=\"url\"><val>" + escapeXml(url) + "</val></att>" +
                "<att id=\"invitee\">" +
                "<obj class=\"Collaborator\">" +
                "<att id=\"type\"><val>external</val></att>" +
                "<att id=\"email\"><val>" + escapeXml(email) + "</val></att>" +
                "</obj>" +
                "</att>" +
                "</obj>" +
                "</att>" +
                "</obj>";
    }

    /**
     * Converts a JSON array into a list element; nested objects and arrays recurse, and other
     * members become val elements using their string form.
     */
    public static String jsonArrayToXml(JSONArray obj) {
        StringBuilder builder = new StringBuilder();
        builder.append("<list>");
        for (int i = 0; i < obj.length(); i++) {
            Object member = obj.opt(i);

            if (member instanceof JSONObject) {
                builder.append(jsonObjectToXml((JSONObject) member));
            } else if (member instanceof JSONArray) {
                builder.append(jsonArrayToXml((JSONArray) member));
            } else {
                builder.append("<val>")
                        .append(member)
                        .append("</val>");
            }
        }
        builder.append("</list>");
        return builder.toString();
    }

    /**
     * Converts a JSON object into an obj element. The special $class key becomes the class
     * attribute rather than a child, and every other key becomes an att element, in keys()
     * iteration order.
     */
    public static String jsonObjectToXml(JSONObject obj) {
        StringBuilder builder = new StringBuilder();
        builder.append("<obj");
        if (obj.has("$class")) {
            builder.append(" class=\"").append(obj.optString("$class")).append("\"");
        }
        builder.append(">");

        Iterator<String> member = obj.keys();

        while (member.hasNext()) {
            String key = member.next();
            if (key.equals("$class")) {
                continue;
            }
            builder.append("<att id=\"").append(key).append("\">");

            // JSON null is stored as JSONObject.NULL, so it is not Java null here and is written
            // as a val containing null.
            Object inner = obj.opt(key);
            if (inner instanceof JSONObject) {
                builder.append(jsonObjectToXml((JSONObject) inner));
            } else if (inner instanceof JSONArray) {
                builder.append(jsonArrayToXml((JSONArray) inner));
            } else if (inner != null) {
                builder.append("<val>")
                        .append(inner)
                        .append("</val>");
            }
            builder.append("</att>");
        }
        builder.append("</obj>");
        return builder.toString();
    }

    /**
     * Writes one collaborator as an att named by name. String fields that are missing or empty are
     * left out, since optString returns an empty string for absent keys. frequentlyUsed and type
     * are always written, as false or an empty val when absent. The avatar att is always present
     * and holds an obj only when avatar is a JSON object.
     */
    public static String collaboratorToXml(JSONObject collaborator, String name) {
        StringBuilder xml = new StringBuilder();

        xml.append("<att id=\"").append(name).append("\">");
        xml.append("<obj class=\"Collaborator\">");

        String dn = collaborator.optString("dn");
        if (!dn.isEmpty()) {
            xml.append("<att id=\"dn\">").append("<val>").append(dn).append("</val>")
                    .append("</att>");
        }

        String domain = collaborator.optString("domain");
        if (!domain.isEmpty()) {
            xml.append("<att id=\"domain\">").append("<val>").append(domain).append("</val>")
                    .append("</att>");
        }

        String email = collaborator.optString("email");
        if (!email.isEmpty()) {
            xml.append("<att id=\"email\">").append("<val>").append(email).append("</val>")
                    .append("</att>");
        }

        String firstName = collaborator.optString("firstName");
        if (!firstName.isEmpty()) {
            xml.append("<att id=\"firstName\">").append("<val>").append(firstName).append("</val>")
                    .append("</att>");
        }

        xml.append("<att id=\"frequentlyUsed\">").append("<val>")
                .append(collaborator.optBoolean("frequentlyUsed"))
                .append("</val>")
                .append("</att>");

        String lastName = collaborator.optString("lastName");
        if (!lastName.isEmpty()) {
            xml.append("<att id=\"lastName\">").append("<val>").append(lastName).append("</val>")
                    .append("</att>");
        }

        String nameStr = collaborator.optString("name");
        if (!nameStr.isEmpty()) {
            xml.append("<att id=\"name\">").append("<val>").append(nameStr).append("</val>")
                    .append("</att>");
        }

        xml.append("<att id=\"type\">").append("<val>")
                .append(collaborator.optString("type"))
                .append("</val>")
                .append("</att>");

        String uid = collaborator.optString("uid");
        if (!uid.isEmpty()) {
            xml.append("<att id=\"uid\">").append("<val>").append(uid).append("</val>")
                    .append("</att>");
        }

        xml.append("<att id=\"avatar\">");
        JSONObject avatar = collaborator.optJSONObject("avatar");
        if (avatar != null) {
            xml.append("<obj>");

            xml.append("<att id=\"initials\">")
                    .append("<val>").append(avatar.optString("initials"))
                    .append("</val>")
                    .append("</att>");

            xml.append("<att id=\"url\">")
                    .append("<val>")
                    .append(avatar.optString("url"))
                    .append("</val>")
                    .append("</att>");

            xml.append("<att id=\"href\">").append("<val>").append(avatar.optString("href"))
                    .append("</val>")
                    .append("</att>");

            xml.append("</obj>");
        }

        xml.append("</att>");
        xml.append("</obj>");
        xml.append("</att>");

        return xml.toString();
    }

    /**
     * Builds an updateShare or deleteShare request from a share JSON object. Keys read with
     * getString or getBoolean are required, and a missing one throws JSONException before anything
     * is returned. expiration is optional and becomes an empty att when absent. canEdit is always
     * false and the invitee is always the external type.
     */
    public static String buildShareParamXml(JSONObject obj, boolean isRemove) throws JSONException {
        StringBuilder xml = new StringBuilder();
        xml.append("<obj >");
        xml.append(" <att id=\"type\"> <val>").append("user-defined").append("</val> </att>");
        xml.append("<att id=\"name\"> <val>").append(isRemove ? "deleteShare" : "updateShare")
                .append("</val></att>");

        xml.append(" <att id=\"param\"> <obj class=\"Share\">");
        xml
                .append(" <att id=\"accessMode\"> <val>")
                .append(obj.getString("accessMode"))
                .append("</val> </att>");

        xml.append(" <att id=\"canEdit\"><val>").append("false").append("</val></att>");

        xml.append(" <att id=\"createDate\"><val>").append(obj.getString("createDate"))
                .append("</val></att>");

        if (obj.has("expiration")) {
            xml.append(" <att id=\"expiration\"><val>").append(obj.getString("expiration"))
                    .append("</val></att>");
        } else {
            xml.append(" <att id=\"expiration\">").append("</att>");
        }

        xml.append(" <att id=\"href\"><val>").append(escapeXml(obj.getString("href")))
                .append("</val></att>");

        xml.append(" <att id=\"id\"><val>").append(obj.getString("id"))
                .append("</val></att>");

        xml.append(" <att id=\"invitee\"><obj class=\"Collaborator\"><att id=\"type\"><val>external</val></att></obj></att>");

        xml.append(" <att id=\"isDirectory\"><val>").append(obj.getBoolean("isDirectory"))
                .append("</val></att>");

        xml.append(" <att id=\"key\"><val>").append(obj.getString("key"))
                .append("</val></att>");

        xml.append(" <att id=\"protectionLevel\"><val>")
                .append(obj.getString("protectionLevel"))
                .append("</val></att>");

        xml.append(" <att id=\"publicLink\"><val>").append(escapeXml(obj.getString("publicLink")))
                .append("</val></att>");

        xml.append(" <att id=\"resourceName\"><val>").append(obj.getString("resourceName"))
                .append("</val></att>");

        // The isRemove flag is only sent for deletes; updates leave it out entirely.
        if (isRemove) {
            xml.append(" <att id=\"isRemove\"><val>").append("true")
                    .append("</val></att>");
        }

        xml.append("</obj></att></obj>");
        return xml.toString();
    }

    /**
     * Builds an action request named by actionResources.name, listing each source and destination
     * pair and an optional passphrase. When a cursor is present, it becomes the startFrom object.
     * This edits the nested cursor object in place by adding resolution fields and removing
     * handler and applyAll, so a second call with the same object fails at getString.
     */
    public static String buildActionResourcesXml(ApiClient.ActionResources actionResources) throws JSONException {
        StringBuilder builder = new StringBuilder(
                "<obj>" +
                        "<att id=\"type\"><val>user-defined</val></att>" +
                        "<att id=\"name\"><val>" + actionResources.name + "</val></att>" +
                        "<att id=\"param\"><obj class=\"ActionResourcesParam\">"
        );

        builder.append("<att id=\"urls\"><list>");
        for (Pair<String, String> url : actionResources.urls) {
            builder.append("<obj class=\"SrcDstParam\">")
                    .append("<att id=\"src\"><val>")
                    .append(escapeXml(url.first))
                    .append("</val></att>")
                    .append("<att id=\"dest\"><val>")
                    .append(escapeXml(url.second))
                    .append("</val></att>")
                    .append("</obj>");
        }
        builder
                .append("</list>")
                .append("</att>")
                .append("<att id=\"passphrase\">")
                .append(actionResources.passphrase != null && !actionResources.passphrase.isEmpty() ?
                        "<val>" + escapeXml(actionResources.passphrase) + "</val>" : "")
                .append("</att>")
                .append("<att id=\"userPassword\"></att>");

        // Without a cursor, only restoreResources sends an empty startFrom att; other actions omit
        // it.
        if (actionResources.cursor != null) {
            JSONObject cursor = actionResources.cursor.getJSONObject("cursor");
            String handler = cursor.getString("handler");

            // With applyAll the handler goes into a one-element conflict resolution list carrying
            // the outer errorType. Putting null removes skipHandler, because org.json treats a
            // null put as removal.
            if (cursor.getBoolean("applyAll")) {
                cursor
                        .put("fileMoveConflictResolutaion", new JSONArray().put(new JSONObject()
                                .put("$class", "FileMoveConflictResolutaion").put("errorType",
                                        actionResources.cursor.getString("errorType")).put("handler", handler)))
                        .put("skipHandler", null);
            } else {
                cursor.put("skipHandler", handler);
            }

            // These two keys only steer the branch above and are removed so they do not appear in
            // the generated XML.
            cursor.remove("handler");
            cursor.remove("applyAll");

            builder
                    .append("<att id=\"startFrom\">")
                    .append(jsonObjectToXml(cursor))
                    .append("</att>");
        } else {

            if ("restoreResources".equals(actionResources.name)) {
                builder
                        .append("<att id=\"startFrom\">")
                        .append("</att>");
            }
        }

        builder.append("</obj></att></obj>");
        return builder.toString();
    }

    /**
     * Returns the secret key stored under alias in AndroidKeyStore, and on API 23 or newer creates
     * an AES key for CBC with PKCS7 padding when none exists. Randomized encryption is turned off
     * because every cipher here is given the fixed IV from getCipherIv, which the keystore
     * otherwise rejects for encryption.
     */
    public static Key getOrCreateKey(String alias) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore needs load(null) before any lookup; it takes no stream or password.
        keyStore.load(null);

        // getEntry returns null for an unknown alias, which leads to key creation; an entry of
        // another kind under the alias would fail the cast.
        KeyStore.SecretKeyEntry keyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);

        if (keyEntry != null) {
            return keyEntry.getSecretKey();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");

            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes("CBC")
                    .setEncryptionPaddings("PKCS7Padding")
                    .setRandomizedEncryptionRequired(false)
                    .build());
            return keyGenerator.generateKey();
        } else {
            // Without keystore AES support a fixed key is used.
            return new SecretKeySpec(xorWithKey("Lydd\u007fHcbfbhcjelj", 11), "AES/CBC/PKCS7Padding");
        }
    }

    /**
     * Returns a cipher ready to decrypt with the key under alias __ and the shared IV. Holding the
     * CryptoLock class monitor keeps key creation from racing with the other crypto methods.
     */
    public static Cipher getDecryptCipher() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
        synchronized (CryptoLock.class) {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey("__"), getCipherIv());
            return cipher;
        }
    }

    /**
     * Plays items together after inserting, at index 0, a do-nothing animator that lasts as long
     * as the latest child end, so the set's length covers every child including start delays.
     * Example: children with delay 100 and duration 200, and delay 0 and duration 250, give
     * padding of 300. The list is modified, so it must be mutable.
     */
    public static void playTogetherWithPadding(AnimatorSet animatorSet, List<Animator> items) {
        long maxDelay = 0;
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Animator animator = items.get(i);
            long endDelay = animator.getStartDelay() + animator.getDuration();
            maxDelay = Math.max(maxDelay, endDelay);
        }

        Animator padding = ValueAnimator.ofInt(0, 0);
        padding.setDuration(maxDelay);

        items.add(0, padding);
        animatorSet.playTogether(items);
    }

    /**
     * userRef is written only when known, so an older stored value survives; the other three
     * session values are always written. apply() saves asynchronously.
     */
    public static void saveSession(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();

        if (userRef != null) {
            editor.putString("--____", userRef);
        }

        editor
                .putBoolean("________________________", showSharedByMe)
                .putLong("____________________________", timeOffset)
                .putInt("________________________----", maxInvitationValidity)
                .apply();
    }

    public static void shareFile(PasscodeBaseActivity context, File file) {
        // The file is exposed as a content uri from the app's file provider rather than a file
        // path.
        Uri uri = MelterioFileProvider.getFileUri(context, file);

        // The uri goes in both the data and EXTRA_STREAM, and the chooser is titled with the
        // send-copy string.
        context.startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND)
                        .setData(uri)
                        .putExtra(Intent.EXTRA_STREAM, uri),
                context.getString(R.string.sendCopy)));
    }

    /**
     * True for the four packed color typed value types, which lie between TYPE_FIRST_COLOR_INT and
     * TYPE_LAST_COLOR_INT inclusive.
     */
    public static boolean isColorType(int type) {
        return type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    /**
     * Encrypts or decrypts data, depending on mode, with the key under alias and the shared IV,
     * streaming it through a CipherOutputStream. Checked failures are rethrown as
     * RuntimeException.
     */
    public static byte[] aesCrypt(int mode, String alias, byte[] data) {
        synchronized (CryptoLock.class) {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(mode, getOrCreateKey(alias), getCipherIv());

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // Closing the stream at the end of this block finishes the cipher and writes the
                // final padded block, which is why the bytes are only read after the block.
                try (CipherOutputStream cos = new CipherOutputStream(baos, cipher)) {
                    int srcLength = data.length;
                    int startPos = 0;
                    int remainingLength = srcLength - startPos;
                    int bufferLength = 16384;

                    // Writes in 16384-byte chunks. Example: 40000 bytes go out as 16384, 16384 and
                    // 7232; exactly 16384 skips the loop and is written once below.
                    while (remainingLength > bufferLength) {
                        cos.write(data, startPos, bufferLength);
                        startPos += bufferLength;
                        remainingLength = srcLength - startPos;
                    }

                    // Empty input writes nothing, but closing still finalizes the cipher.
                    if (srcLength > startPos) {
                        cos.write(data, startPos, remainingLength);
                    }
                }

                return baos.toByteArray();
            } catch (IOException | GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * XORs each byte of the string, encoded in the platform default charset, with the low 8 bits
     * of key. Example: byte 0x41 with key 11 gives 0x4A. Applying it again with the same key
     * restores the bytes.
     */
    public static byte[] xorWithKey(String str, int key) {
        byte[] bytes = str.getBytes();
        byte[] xorValues = new byte[bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            xorValues[i] = (byte) (bytes[i] ^ key);
        }
        return xorValues;
    }

    /**
     * Like getColorStateList: a resource id is resolved through AppCompatResources first, and
     * otherwise the typed array's own drawable is returned, which may be null.
     */
    public static Drawable getDrawable(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            int id = a.getResourceId(index, 0);
            if (id != 0) {
                Drawable value = AppCompatResources.getDrawable(context, id);
                if (value != null) {
                    return value;
                }
            }
        }
        return a.getDrawable(index);
    }

    /**
     * Returns the multipart text up to the start of the file content: a fullpath part, a Filename
     * part, and the headers of the file part ending in a blank line. No closing boundary is
     * written here. The filename is the text after the last slash, or the whole path when there is
     * none.
     */
    public static String buildMultipartBody(String path) {
        String filename = path.substring(path.lastIndexOf('/') + 1);

        return "" +
                "------MobileBoundaryRRD29pvBCUWyLIg" +
                "\r\n" +
                "Content-Disposition: form-data; name=\"fullpath\"" +
                "\r\n" +
                "\r\n" +
                path +
                "\r\n" +
                "------MobileBoundaryRRD29pvBCUWyLIg" +
                "\r\n" +
                "Content-Disposition: form-data; name=\"Filename\"" +
                "\r\n" +
                "\r\n" +
                filename +
                "\r\n" +
                "------MobileBoundaryRRD29pvBCUWyLIg" +
                "\r\n" +
                "Content-Disposition: form-data; name=\"file\";filename=\"" + filename + "\"" +
                "\r\n" +
                "Content-Type: application/octet-stream" +
                "\r\n" +
                "\r\n";
    }

    /**
     * Builds a createShare request for a public link. href and accessMode are required and throw
     * JSONException when missing. Unlike buildShareParamXml, an absent expiration leaves out the
     * att entirely instead of writing an empty one.
     */
    public static String createShareXml(JSONObject shareSettings) throws JSONException {
        StringBuilder xml = new StringBuilder();
        xml.append("<obj>");
        xml.append("<att id=\"type\">").append("<val>").append("user-defined").append("</val>").append("</att>");
        xml.append("<att id=\"name\">").append("<val>").append("createShare").append("</val>").append("</att>");
        xml.append("<att id=\"param\">").append("<obj class=\"CreateShareParam\">");

        xml.append("<att id=\"url\">").append("<val>").append(shareSettings.getString("href")).append("</val>")
                .append("</att>");

        xml.append("<att id=\"share\">").append("<obj class=\"ShareConfig\">");
        xml.append("<att id=\"accessMode\">").append("<val>").append(shareSettings.getString("accessMode")).append("</val>")
                .append("</att>");

        xml.append("<att id=\"protectionLevel\">").append("<val>").append("publicLink").append("</val>").append("</att>");

        if (shareSettings.has("expiration")) {
            xml.append("<att id=\"expiration\">").append("<val>").append(shareSettings.getString("expiration")).append("</val>")
                    .append("</att>");
        }

        xml.append("<att id=\"invitee\">").append("<obj class=\"Collaborator\">");
        xml.append("<att id=\"type\">").append("<val>").append("external").append("</val>")
                .append("</att>");
        xml.append("</obj>").append("</att>");

        xml.append("</obj>").append("</att>");
        xml.append("</obj>").append("</att>");
        xml.append("</obj>");
        return xml.toString();
    }

    public static Cipher getEncryptCipher() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
        synchronized (CryptoLock.class) {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey("__"), getCipherIv());
            return cipher;
        }
    }

    /**
     * Stores the user fields in the same JSON shape that loadUserInfo reads, so the saved string
     * can be parsed back into these fields. A null name or email is left out, because org.json
     * drops null puts.
     */
    public static void saveUserInfo(SharedPreferences prefs) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject
                .put("firstName", firstName)
                .put("lastName", lastName)
                .put("displayName", displayName)
                .put("sla", new JSONObject().put("calculatedQuota", calculatedQuota))
                .put("userStats", new JSONObject().put("foldersSize", foldersSize))
                .put("email", email);

        prefs.edit().putString("_____________________", jsonObject.toString()).apply();
    }

    /**
     * Takes the first character of each name and upper-cases them with the default locale.
     * Example: anna and berg give AB; an empty name adds nothing, and a null one gives an empty
     * result.
     */
    public static String getInitials() {
        if (firstName == null || lastName == null) {
            return "";
        }
        return new StringBuilder("").append(firstName, 0, Math.min(1, firstName.length()))
                .append(lastName, 0, Math.min(1, lastName.length())).toString().toUpperCase();
    }

    /**
     * Ampersand is replaced first so the & inside the other entities is not escaped again.
     * Example: a<b&c becomes a&lt;b&amp;c; null becomes an empty string.
     */
    public static String escapeXml(String value) {
        if (value == null) {
            return "";
        }
        return value
                .replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * Reads the session reference, the shared-by-me flag and the invitation limit. It derives
     * timeOffset from two server timestamps parsed with one format in the default time zone, so
     * that zone cancels out. Example: LocalTime 12:00 and GMTTime 10:00 give 7,200,000 ms. Missing
     * required keys throw JSONException; unparsable times throw ParseException.
     */
    public static void loadSessionInfo(JSONObject jsonObject) throws ParseException, JSONException {
        JSONObject currentSession = jsonObject.getJSONObject("currentSession");
        userRef = currentSession.getString("userRef");
        showSharedByMe = currentSession.getBoolean("showSharedByMe");

        JSONObject currentTime = jsonObject.getJSONObject("currentTime");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        Date localDate = dateFormat.parse(currentTime.getString("LocalTime"));
        Date gmtDate = dateFormat.parse(currentTime.getString("GMTTime"));
        timeOffset = localDate.getTime() - gmtDate.getTime();

        maxInvitationValidity = jsonObject.getJSONObject("general")
                .getJSONObject("invitationSettings").optInt("invitationMaxValidityDuration");
    }

    /**
     * Builds the same IV on every call, and getOrCreateKey's keys are created to accept it.
     * Encryption and decryption must both go through this method to match.
     */
    public static IvParameterSpec getCipherIv() {
        return new IvParameterSpec(xorWithKey("K|k|)`z)}al)b`gn", 9));
    }

    /**
     * Every field except calculatedQuota is required, and a missing one throws before the later
     * fields are set. calculatedQuota falls back to -1.
     */
    public static void loadUserInfo(JSONObject jsonObject) throws JSONException {
        firstName = jsonObject.getString("firstName");
        lastName = jsonObject.getString("lastName");
        displayName = jsonObject.getString("displayName");
        calculatedQuota = jsonObject.getJSONObject("sla").optLong("calculatedQuota", -1);
        foldersSize = jsonObject.getJSONObject("userStats").getLong("foldersSize");
        email = jsonObject.getString("email");
    }

    public static void saveAvatar() {
        if (avatarBitmap == null) {
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        StorageArea.files.write("_____", baos.toByteArray());
    }
}
