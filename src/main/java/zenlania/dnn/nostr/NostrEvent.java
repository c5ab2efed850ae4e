/*
 * Models a Nostr event as a Gson-mapped object and builds the canonical array that is hashed into
 * its id. fromJson and toJson convert whole events with one shared Gson instance.
 * getSerializedForSigning lays out [0, pubkey, created_at, kind, tags, content], and computeId
 * hashes that string with NostrCrypto.sha256. The tag helpers scan tags in order for the first p
 * or e entry.
 */
package zenlania.dnn.nostr;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NostrEvent {

    /**
     * HTML escaping is turned off so that characters such as <, > and & stay literal in tags and
     * content. Escaped output would change the serialized bytes and therefore the computed id.
     */
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    @SerializedName("id") public String id;
    @SerializedName("pubkey") public String pubkey;
    @SerializedName("created_at") public long createdAt;
    @SerializedName("kind") public int kind;
    @SerializedName("tags") public List<List<String>> tags;
    @SerializedName("content") public String content;
    @SerializedName("sig") public String sig;

    public static NostrEvent fromJson(String json) {
        return gson.fromJson(json, NostrEvent.class);
    }

    public String toJson() {
        return gson.toJson(this);
    }

    public String getSerializedForSigning() {
        // pubkey is inserted raw between quotes, while tags and content go through Gson, which
        // escapes quotes and control characters. No spaces are added between elements, so the id
        // only matches when every field holds exactly the signed values.
        return "[0,\"" + pubkey + "\"," + createdAt + "," + kind + "," + gson.toJson(tags) + "," + gson.toJson(content) + "]";
    }

    public String computeId() {
        return NostrCrypto.sha256(getSerializedForSigning());
    }

    /**
     * Returns the value of the first "p" tag, or null.
     */
    public String getPTag() {
        if (tags != null) {
            for (List<String> tag : tags) {
                // Tags with fewer than two elements are skipped rather than causing an index
                // error.
                if (tag.size() >= 2 && "p".equals(tag.get(0))) {
                    return tag.get(1);
                }
            }
        }
        return null;
    }

    /**
     * Returns the value of the first "e" tag, or null.
     */
    public String getETag() {
        if (tags != null) {
            for (List<String> tag : tags) {
                if (tag.size() >= 2 && "e".equals(tag.get(0))) {
                    return tag.get(1);
                }
            }
        }
        return null;
    }
}
