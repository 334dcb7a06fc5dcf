/*
 * Decodes an advertising campaign from an MRGSMap of loosely typed values into typed fields, and
 * toMRGSMap encodes it back using the same keys in both directions. fromMRGSMap reads each
 * optional key and accepts alternate types for some ids and numbers. It then derives the content
 * type from which asset URLs survived decoding. Any exception while decoding is logged and turns
 * into a null result, except for the error link and companion fields, which swallow their own
 * failures. After decoding, the object is read through getters that hand out copies of the link
 * lists; setters exist only for the resolution-specific image fields.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Advertising campaign in MRGSAdvertising module.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSAdvertisingCampaign {

    /**
     * Defaults to false and is set only from the "disableHashCheck" key; toMRGSMap always writes
     * it back, so it survives a round trip.
     */
    private boolean isCheckHashDisabled = false;

    /**
     * Possible content type
     */
    public enum ContentType {
        VIDEO,
        STATIC,
        PLAYABLE
    }

    /**
     * Each asset URL is paired with a hash field read from the matching "_hash" key; URL and hash
     * are stored independently, so either can be null on its own.
     */
    private String _id, _link, _imageUrl, _imageFileHash, _videoUrl, _videoFileHash;
    private String _imageUrl800, _imageFileHash800, _imageUrl1200, _imageFileHash1200;
    private String _imageUrl1920, _imageFileHash1920, _imageUrl2400, _imageFileHash2400;
    private String _playableUrl, _playableHash;
    private String bidId, subId;
    /**
     * Assigned at the end of fromMRGSMap from the surviving video and playable URLs; it is never
     * read from the map and is not written by toMRGSMap.
     */
    private @NonNull
    ContentType _type;

    /**
     * Filled only by fromMRGSMap with the String elements of the matching map list; getters return
     * copies, so these lists keep their decoded contents.
     */
    private final List<String> impressionLinks = new ArrayList<>();
    private final List<String> startTrackingLinks = new ArrayList<>();
    private final List<String> completeTrackingLinks = new ArrayList<>();
    private final List<String> clickTrackingLinks = new ArrayList<>();
    private final List<String> firstQuartileTrackingLinks = new ArrayList<>();
    private final List<String> midpointTrackingLinks = new ArrayList<>();
    private final List<String> thirdQuartileTrackingLinks = new ArrayList<>();
    private final List<String> muteTrackingLinks = new ArrayList<>();

    /**
     * Zero means absent: fromMRGSMap leaves these at 0 when the keys are missing, and toMRGSMap
     * writes them only when greater than zero.
     */
    private int _clickInSeconds, _skipSeconds;
    private double _sendTime;
    /**
     * Stays null when "adPrice" is missing or is neither a Number nor a String, which lets callers
     * tell no price apart from a price of 0.
     */
    private Double price;
    private String serverPayload;

    private String companionClickThrough;
    private final List<String> companionClickTrackingLinks = new ArrayList<>();

    private String errorLink;

    /**
     * Returns null instead of throwing. Any Throwable from a cast, such as a non-String "id", or
     * from parsing, such as a "skip_time" of "abc", is caught below and logged. One malformed
     * field therefore discards the whole campaign, apart from the separately guarded fields
     * further down.
     */
    public static @Nullable MRGSAdvertisingCampaign fromMRGSMap(MRGSMap map) {
        try {

            MRGSAdvertisingCampaign r = new MRGSAdvertisingCampaign();

            r._id = (String) map.get("id");

            // Accepts a String or an Integer, so 42 becomes "42"; any other type, such as a Long
            // or Double, leaves subId null without failing.
            if (map.containsKey("sub_id")) {
                Object v = map.get("sub_id");
                if (v instanceof String) {
                    r.subId = (String) v;
                } else if (v instanceof Integer) {
                    r.subId = String.valueOf(v);
                }
            }

            // Same String-or-Integer rule as sub_id; other types leave bidId null.
            if (map.containsKey("bidId")) {
                Object v = map.get("bidId");

                if (v instanceof String) {
                    r.bidId = (String) v;
                } else if (v instanceof Integer) {
                    r.bidId = String.valueOf(v);
                }
            }

            // These two keys are read unconditionally; a non-String value makes the cast throw and
            // the method return null.
            r._imageUrl = (String) map.get("creative_file");
            r._imageFileHash = (String) map.get("creative_file_hash");

            // Each resolution variant is optional, and its URL and hash are checked separately, so
            // a URL can be kept without its hash.
            if (map.containsKey("creative_file_800")) {
                r.setImageUrl800((String) map.get("creative_file_800"));
            }
            if (map.containsKey("creative_file_hash_800")) {
                r.setImageFileHash800((String) map.get("creative_file_hash_800"));
            }

            if (map.containsKey("creative_file_1200")) {
                r.setImageUrl1200((String) map.get("creative_file_1200"));
            }
            if (map.containsKey("creative_file_hash_1200")) {
                r.setImageFileHash1200((String) map.get("creative_file_hash_1200"));
            }

            if (map.containsKey("creative_file_1920")) {
                r.setImageUrl1920((String) map.get("creative_file_1920"));
            }
            if (map.containsKey("creative_file_hash_1920")) {
                r.setImageFileHash1920((String) map.get("creative_file_hash_1920"));
            }

            if (map.containsKey("creative_file_2400")) {
                r.setImageUrl2400((String) map.get("creative_file_2400"));
            }
            if (map.containsKey("creative_file_hash_2400")) {
                r.setImageFileHash2400((String) map.get("creative_file_hash_2400"));
            }

            // An empty video URL is turned into null so it does not count as a video asset when
            // the type is chosen below; the hash is still kept.
            if (map.containsKey("creative_video_file")) {
                r._videoUrl = (String) map.get("creative_video_file");
                r._videoFileHash = (String) map.get("creative_video_file_hash");
                if (MRGSStringUtils.isEmpty(r.getVideoUrl())) r._videoUrl = null;
            }

            // Same empty-to-null rule for the playable URL, which would otherwise make the type
            // PLAYABLE.
            if (map.containsKey("creative_html5_file")) {
                r._playableUrl = (String) map.get("creative_html5_file");
                r._playableHash = (String) map.get("creative_html5_file_hash");
                if (MRGSStringUtils.isEmpty(r.getPlayableUrl())) r._playableUrl = null;
            }

            // The value must be a Double; an Integer stored under this key makes the cast throw
            // and the whole decode return null.
            if (map.containsKey("send_time"))
                r._sendTime = (Double) map.get("send_time", 0.0d);

            r._link = (String) map.get("link");

            // Accepts a Number, truncated by intValue so 7.9 becomes 7, or a numeric String such
            // as "15"; a non-numeric String throws NumberFormatException and fails the whole
            // decode.
            if (map.containsKey("skip_time")) {
                Object v = map.get("skip_time");
                if (v instanceof Number) r._skipSeconds = ((Number) v).intValue();
                if (v instanceof String) r._skipSeconds = Integer.parseInt((String)v);
            }

            // Unlike skip_time, only a String is accepted here. A null value leaves 0, while a
            // Number value fails the cast and the decode. This matches toMRGSMap, which writes
            // click_time as a String.
            if (map.containsKey("click_time")) {
                String click_time = (String) map.get("click_time");
                if (click_time != null)
                    r._clickInSeconds = Integer.parseInt(click_time);
            }

            // Accepts a Number or a numeric String, so "1.25" becomes 1.25; other types leave
            // price null.
            if (map.containsKey("adPrice")) {
                Object v = map.get("adPrice", null);
                if (v instanceof Number) r.price = ((Number) v).doubleValue();
                if (v instanceof String) r.price = Double.parseDouble((String) v);
            }

            if (map.containsKey("serverPayload")) {
                r.serverPayload = (String) map.get("serverPayload", null);
            }

            // The error link and companion fields each have their own try block, so a wrongly
            // typed value only leaves that field unset instead of discarding the campaign.
            if (map.containsKey("errorLink")) {
                try {
                    r.errorLink = (String) map.get("errorLink", null);
                }catch (Exception ignored) {}
            }

            if (map.containsKey("companionClickThrough")) {
                try {
                    r.companionClickThrough = (String) map.get("companionClickThrough", null);
                }catch (Exception ignored) {}
            }

            if (map.containsKey("companionClickTrackingLinks")) {
                try {
                    MRGSList list = (MRGSList) map.get("companionClickTrackingLinks", null);
                    if (list != null) {
                        // Each element is cast on its own and a failed cast is ignored, so
                        // non-String entries are skipped one by one.
                        for (Object obj : list) {
                            try {
                                r.companionClickTrackingLinks.add((String) obj);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }catch (Exception ignored) {}
            }

            // Elements that aren't Strings are skipped, but a value under this key that isn't an
            // MRGSList fails the cast and the whole decode. This block and the next four follow
            // the same logic as parseLinks.
            if (map.containsKey("impressionLinks")) {
                MRGSList list = (MRGSList) map.get("impressionLinks");
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        Object obj = list.get(i);
                        if (obj instanceof String) {
                            r.impressionLinks.add((String) obj);
                        }
                    }
                }
            }

            if (map.containsKey("startTrackingLinks")) {
                MRGSList list = (MRGSList) map.get("startTrackingLinks");
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        Object obj = list.get(i);
                        if (obj instanceof String) {
                            r.startTrackingLinks.add((String) obj);
                        }
                    }
                }
            }

            if (map.containsKey("clickTrackingLinks")) {
                MRGSList list = (MRGSList) map.get("clickTrackingLinks");
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        Object obj = list.get(i);
                        if (obj instanceof String) {
                            r.clickTrackingLinks.add((String) obj);
                        }
                    }
                }
            }

            if (map.containsKey("completeTrackingLinks")) {
                MRGSList list = (MRGSList) map.get("completeTrackingLinks");
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        Object obj = list.get(i);
                        if (obj instanceof String) {
                            r.completeTrackingLinks.add((String) obj);
                        }
                    }
                }
            }

            if (map.containsKey("muteTrackingLinks")) {
                MRGSList list = (MRGSList) map.get("muteTrackingLinks");
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        Object obj = list.get(i);
                        if (obj instanceof String) {
                            r.muteTrackingLinks.add((String) obj);
                        }
                    }
                }
            }

            // parseLinks returns an empty list when the key is missing, so addAll adds nothing in
            // that case.
            r.firstQuartileTrackingLinks.addAll(parseLinks(map, "firstQuartileTrackingLinks"));
            r.midpointTrackingLinks.addAll(parseLinks(map, "midpointTrackingLinks"));
            r.thirdQuartileTrackingLinks.addAll(parseLinks(map, "thirdQuartileTrackingLinks"));

            // A Boolean is used as is, and an Integer counts as true when nonzero, so 2 gives
            // true; any other type keeps the default false.
            if (map.containsKey("disableHashCheck")){
                Object value = map.get("disableHashCheck");
                if (value instanceof Boolean){
                    r.isCheckHashDisabled = (boolean) value;
                }else if (value instanceof Integer){
                    r.isCheckHashDisabled = (int) value != 0;
                }
            }

            // Order decides priority: STATIC is the fallback, a playable URL overrides it, and the
            // video URL is checked last so it wins. A campaign with both a video and an html5 file
            // becomes VIDEO.
            r._type = ContentType.STATIC;
            if (r.getPlayableUrl() != null) r._type = ContentType.PLAYABLE;
            if (r.getVideoUrl() != null) r._type = ContentType.VIDEO;

            return r;
        } catch (Throwable tx) {
            MRGSLog.error("MRGSAdvertising error decoding campaign", tx);
        }
        return null;
    }

    /**
     * Builds a fresh list of only the String elements under linkKey. A missing key or a null value
     * yields an empty list, while a non-MRGSList value throws ClassCastException to the caller.
     */
    private static List<String> parseLinks(MRGSMap map, String linkKey) {
        List<String> links = new ArrayList<>();

        if (map.containsKey(linkKey)) {
            MRGSList list = (MRGSList) map.get(linkKey);
            if (list != null) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    Object obj = list.get(i);
                    if (obj instanceof String) {
                        links.add((String) obj);
                    }
                }
            }
        }

        return links;
    }

    /**
     * Writes the fields back under the same keys fromMRGSMap reads, so the result can be decoded
     * again. The first six entries are written even when null; the rest are written only when set.
     * The content type is not stored and is recomputed on decode.
     */
    public MRGSMap toMRGSMap() {
        MRGSMap ref = new MRGSMap();
        ref.put("id", getId());
        ref.put("sub_id", getSubId());
        ref.put("link", getLink());
        ref.put("creative_file", getImageUrl());
        ref.put("creative_file_hash", getImageHash());
        ref.put("disableHashCheck", isCheckHashDisabled);

        if (bidId != null) {
            ref.put("bidId", bidId);
        }

        // Only the URL is checked here, so the video hash may be written as null.
        if (_videoUrl != null) {
            ref.put("creative_video_file", getVideoUrl());
            ref.put("creative_video_file_hash", getVideoHash());
        }

        // Each resolution variant and the playable asset are written only when both URL and hash
        // are non-null; if either is missing, both keys are left out. A playable dropped this way
        // decodes back as STATIC unless a video is present.
        if (_imageUrl800 != null && _imageFileHash800 != null) {
            ref.put("creative_file_800", getImageUrl800());
            ref.put("creative_file_hash_800", getImageFileHash800());
        }
        if (_imageUrl1200 != null && _imageFileHash1200 != null) {
            ref.put("creative_file_1200", getImageUrl1200());
            ref.put("creative_file_hash_1200", getImageFileHash1200());
        }
        if (_imageUrl1920 != null && _imageFileHash1920 != null) {
            ref.put("creative_file_1920", getImageUrl1920());
            ref.put("creative_file_hash_1920", getImageFileHash1920());
        }
        if (_imageUrl2400 != null && _imageFileHash2400 != null) {
            ref.put("creative_file_2400", getImageUrl2400());
            ref.put("creative_file_hash_2400", getImageFileHash2400());
        }

        if (_playableUrl != null && _playableHash != null) {
            ref.put("creative_html5_file", getPlayableUrl());
            ref.put("creative_html5_file_hash", getPlayableHash());
        }
        // Written as Strings, which the String branches of fromMRGSMap parse back; a value of 0 is
        // omitted and decodes back to 0.
        if (_skipSeconds > 0) ref.put("skip_time", String.valueOf(_skipSeconds));
        if (_clickInSeconds > 0) ref.put("click_time", String.valueOf(_clickInSeconds));

        // Omitted when 0 or negative.
        if (_sendTime > 0) ref.put("send_time", _sendTime);

        if (price != null) ref.put("adPrice", price);
        if (serverPayload != null) ref.put("serverPayload", serverPayload);

        // Empty strings are left out here, unlike serverPayload, which is written whenever it is
        // non-null.
        if (MRGSStringUtils.isNotEmpty(errorLink)) {
            ref.put("errorLink", errorLink);
        }

        // Lists are copied into new MRGSList instances and left out when empty; an absent key
        // decodes to an empty list, so empty lists round-trip the same.
        if (!impressionLinks.isEmpty()) {
            MRGSList list = new MRGSList();
            list.addAll(impressionLinks);
            ref.put("impressionLinks", list);
        }
        if (!clickTrackingLinks.isEmpty()) {
            MRGSList list = new MRGSList();
            list.addAll(clickTrackingLinks);
            ref.put("clickTrackingLinks", list);
        }
        if (!completeTrackingLinks.isEmpty()) {
            MRGSList list = new MRGSList();
            list.addAll(completeTrackingLinks);
            ref.put("completeTrackingLinks", list);
        }
        if (!startTrackingLinks.isEmpty()) {
            MRGSList list = new MRGSList();
            list.addAll(startTrackingLinks);
            ref.put("startTrackingLinks", list);
        }
        if (!muteTrackingLinks.isEmpty()) {
            MRGSList list = new MRGSList();
            list.addAll(muteTrackingLinks);
            ref.put("muteTrackingLinks", list);
        }

        if (MRGSStringUtils.isNotEmpty(companionClickThrough)){
            ref.put("companionClickThrough", companionClickThrough);
        }
        if (!companionClickTrackingLinks.isEmpty()) {
            MRGSList list = new MRGSList();
            list.addAll(companionClickTrackingLinks);
            ref.put("companionClickTrackingLinks", list);
        }

        if (!firstQuartileTrackingLinks.isEmpty()) {
            MRGSList list = new MRGSList();
            list.addAll(firstQuartileTrackingLinks);
            ref.put("firstQuartileTrackingLinks", list);
        }

        if (!midpointTrackingLinks.isEmpty()) {
            MRGSList list = new MRGSList();
            list.addAll(midpointTrackingLinks);
            ref.put("midpointTrackingLinks", list);
        }

        if (!thirdQuartileTrackingLinks.isEmpty()) {
            MRGSList list = new MRGSList();
            list.addAll(thirdQuartileTrackingLinks);
            ref.put("thirdQuartileTrackingLinks", list);
        }

        return ref;
    }

    public String getId() {
        return _id;
    }

    @Nullable
    public String getSubId() {
        return subId;
    }

    @Nullable
    public String getBidId() {
        return bidId;
    }

    public String getLink() {
        return _link;
    }

    /**
     * fromMRGSMap assigns this on every successful decode.
     */
    public @NonNull
    ContentType getType() {
        return _type;
    }

    /**
     * Seconds taken from skip_time; 0 when the key was missing.
     */
    public int getSkipSeconds() {
        return _skipSeconds;
    }

    /**
     * Time in seconds for enable clicks on banner
     *
     * @return Time in seconds for enable clicks on banner
     */
    public int getClickInSeconds() {
        return _clickInSeconds;
    }

    /**
     * Video asset url
     *
     * @return Video asset url
     */
    public @Nullable
    String getVideoUrl() {
        return _videoUrl;
    }

    /**
     * May be non-null even when getVideoUrl is null, because an empty video URL is cleared while
     * its hash is kept.
     */
    public String getVideoHash() {
        return _videoFileHash;
    }

    /**
     * Playable asset url
     *
     * @return Playable asset url
     */
    public @Nullable
    String getPlayableUrl() {
        return _playableUrl;
    }

    public String getPlayableHash() {
        return _playableHash;
    }

    public String getImageHash() {
        return _imageFileHash;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public String getImageUrl800() {
        return _imageUrl800;
    }

    /**
     * fromMRGSMap also uses these setters for the resolution variants; toMRGSMap writes a variant
     * only when its URL and hash are both set.
     */
    public void setImageUrl800(String imageUrl800) {
        this._imageUrl800 = imageUrl800;
    }

    public String getImageFileHash800() {
        return _imageFileHash800;
    }

    public void setImageFileHash800(String imageFileHash800) {
        this._imageFileHash800 = imageFileHash800;
    }

    public String getImageUrl1200() {
        return _imageUrl1200;
    }

    public void setImageUrl1200(String imageUrl1200) {
        this._imageUrl1200 = imageUrl1200;
    }

    public String getImageFileHash1200() {
        return _imageFileHash1200;
    }

    public void setImageFileHash1200(String imageFileHash1200) {
        this._imageFileHash1200 = imageFileHash1200;
    }

    public String getImageUrl1920() {
        return _imageUrl1920;
    }

    public void setImageUrl1920(String imageUrl1920) {
        this._imageUrl1920 = imageUrl1920;
    }

    public String getImageFileHash1920() {
        return _imageFileHash1920;
    }

    public void setImageFileHash1920(String imageFileHash1920) {
        this._imageFileHash1920 = imageFileHash1920;
    }

    public String getImageUrl2400() {
        return _imageUrl2400;
    }

    public void setImageUrl2400(String imageUrl2400) {
        this._imageUrl2400 = imageUrl2400;
    }

    public String getImageFileHash2400() {
        return _imageFileHash2400;
    }

    public void setImageFileHash2400(String imageFileHash2400) {
        this._imageFileHash2400 = imageFileHash2400;
    }

    /**
     * Custom send (start) time
     *
     * @return Custom send (start) time
     */
    public double getSendTime() {
        // Returns 0.0 when send_time was missing.
        return _sendTime;
    }

    @Nullable
    public Double getPrice() {
        return price;
    }

    @Nullable
    public String getServerPayload() {
        return serverPayload;
    }

    /**
     * Each list getter returns a new ArrayList copy, so changes made by callers don't reach the
     * campaign's own lists.
     */
    @NonNull
    public List<String> getImpressionLinks() {
        return new ArrayList<>(impressionLinks);
    }

    @NonNull
    public List<String> getStartTrackingLinks() {
        return new ArrayList<>(startTrackingLinks);
    }

    @NonNull
    public List<String> getCompleteTrackingLinks() {
        return new ArrayList<>(completeTrackingLinks);
    }

    @NonNull
    public List<String> getClickTrackingLinks() {
        return new ArrayList<>(clickTrackingLinks);
    }

    /**
     * Returns a copy of the mute tracking links, like the other list getters.
     */
    @NonNull
    public List<String> geMuteTrackingLinks() {
        return new ArrayList<>(muteTrackingLinks);
    }

    /**
     * Null when errorLink was missing or was not a String.
     */
    @Nullable
    public String getErrorLink() {
        return errorLink;
    }

    @Nullable
    public String getCompanionClickThrough() {
        return companionClickThrough;
    }

    @NonNull
    public List<String> getCompanionClickTrackingLinks() {
        return new ArrayList<>(companionClickTrackingLinks);
    }

    @NonNull
    public List<String> getFirstQuartileTrackingLinks() {
        return new ArrayList<>(firstQuartileTrackingLinks);
    }

    @NonNull
    public List<String> getMidpointTrackingLinks() {
        return new ArrayList<>(midpointTrackingLinks);
    }

    @NonNull
    public List<String> getThirdQuartileTrackingLinks() {
        return new ArrayList<>(thirdQuartileTrackingLinks);
    }

    /**
     * Comes from disableHashCheck; false unless the map set it.
     */
    public boolean isCheckHashDisabled() {
        return isCheckHashDisabled;
    }
}
