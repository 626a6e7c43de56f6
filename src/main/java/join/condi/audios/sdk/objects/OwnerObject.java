/*
 * Describes a user, community, chat or external link that owns content, with one integer id whose
 * range encodes the kind. parse accepts several JSON shapes: the compact form written by toJSON,
 * which carries an sql key, and API user, link, chat and community objects. toJSON always writes
 * the compact form, so stored owners parse back through the first branch. parsePages parses a
 * batch, registers each owner with VKAPI at once and hands the list to VKStorage on the UI thread.
 */
package join.condi.audios.sdk.objects;

import android.net.Uri;

import java.util.ArrayList;

import join.condi.audios.Helper;
import join.condi.audios.sdk.VKAPI;
import join.condi.audios.sdk.VKStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OwnerObject {
    /**
     * These kind codes are stored in type and written by toJSON as plain ints.
     */
    public static final int USER = 1;
    public static final int GROUP = 2;
    public static final int CHAT = 3;
    public static final int LINK = 4;

    public String name;
    public String photo = null;
    public String photoBig = null;
    public int id = 0;
    public int type;
    public int sex = 0;
    public boolean verified;
    /**
     * Holds the url of a LINK owner, and toJSON does not write it.
     */
    public String other;
    /**
     * parse sets this field when photos come from the input, and toJSON uses it to decide whether
     * to write photos. isPhoto() instead only checks that both urls are non-null.
     */
    public boolean isPhoto = false;

    /**
     * name is "..." for an owner built by OwnerObject(int) that has not been filled in. name has
     * to be non-null here.
     */
    public boolean isEmpty() {
        return id == 0 || name.equals("...");
    }

    public boolean isPhoto() {
        return photo != null && photoBig != null;
    }

    public OwnerObject() {

    }

    /**
     * The type follows the id range. Id 0 is LINK, negative ids are GROUP (as parse makes them),
     * other ids below 1000000000 are USER and ids strictly between 1000000000 and 2000000000 are
     * GROUP. 1000000000 itself and ids of 2000000000 or more fall through to CHAT.
     */
    public OwnerObject(int id) {
        this.id = id;
        this.name = "...";
        this.photo = null;
        this.photoBig = null;

        if (id == 0) {
            // фейковый владелец
            this.type = LINK;
        } else if (0 > id) {
            this.type = GROUP;
        } else if (1000000000 > id) {
            this.type = USER;
        } else if (id > 1000000000 && 2000000000 > id) {
            this.type = GROUP;
        } else {
            this.type = CHAT;
        }

        this.verified = false;
    }

    public static OwnerObject parse(JSONObject item) {
        OwnerObject model = null;
        try {
            model = new OwnerObject();
            // The compact form from toJSON requires id, name, type and verified, and may carry
            // photo, photoBig and sex.
            if (item.has("sql")) {
                model.id = item.getInt("id");
                model.name = item.getString("name");

                if (item.has("photo") && item.has("photoBig")) {
                    model.photo = item.getString("photo");
                    model.photoBig = item.getString("photoBig");
                    model.isPhoto = true;
                }
                model.type = item.getInt("type");
                model.verified = item.getInt("verified") == 1;

                if (item.has("sex"))
                    model.sex = item.getInt("sex");

            } else if (item.has("first_name") && item.has("last_name")) {
                model.id = item.getInt("id");
                model.name = item.getString("first_name") + " " + item.getString("last_name");

                // has_photo == 1 requires photo_50 and photo_100 to be present. Without it, the
                // default camera image under either scheme counts as no photo.
                if (item.has("has_photo") && item.getInt("has_photo") == 1) {
                    model.isPhoto = true;
                    model.photo = item.getString("photo_50");
                    model.photoBig = item.getString("photo_100");
                } else {
                    if (item.has("photo_100") && item.has("photo_50")) {
                        if (item.getString("photo_50").equals("http://vk.com/images/camera_c.gif") || item.getString("photo_50").equals
                                ("https://vk.com/images/camera_c.gif")) {
                            model.photo = null;
                            model.photoBig = null;
                        } else {
                            model.isPhoto = true;
                            model.photo = item.getString("photo_50");
                            model.photoBig = item.getString("photo_100");
                        }
                    } else {
                        model.photo = null;
                        model.photoBig = null;
                    }
                }

                if (item.has("sex"))
                    model.sex = item.getInt("sex");

                if (item.has("verified")) {
                    model.verified = item.getInt("verified") == 1;
                } else {
                    model.verified = false;
                }
                model.type = USER;
            } else {
                // Link owners all share id 0, which the int constructor also maps to LINK.
                if (item.has("url")) {
                    model.id = 0; // фейковый владелец
                    model.verified = false;
                    model.name = item.getString("title");
                    model.type = LINK;
                    if (item.has("photo_100") && item.has("photo_50")) {
                        model.photo = item.getString("photo_50");
                        model.photoBig = item.getString("photo_100");
                        model.isPhoto = true;
                    }
                    model.other = item.getString("url");
                } else {
                    if (item.has("title")) {
                        // Chat ids are shifted up, so chat 5 becomes 2000000005, which falls in
                        // the range the int constructor types as CHAT.
                        model.id = item.getInt("id") + 2000000000;
                        model.name = item.getString("title");
                        model.type = OwnerObject.CHAT;
                        model.verified = false;
                        if (item.has("photo_100") && item.has("photo_50")) {
                            model.photo = item.getString("photo_50");
                            model.photoBig = item.getString("photo_100");
                            model.isPhoto = true;
                        }
                        // The chat's members are parsed and registered as a side effect, and the
                        // chat itself is still returned.
                        if (item.has("users"))
                            parsePages(item.getJSONArray("users"));
                    } else {
                        // If none of the recognised keys is present, the model is returned with
                        // its defaults: id 0, type 0 and a null name.
                        if (item.has("name")) {
                            // Community ids are negated, so 42 becomes -42, which the int
                            // constructor types as GROUP.
                            model.id = -item.getInt("id");
                            model.type = OwnerObject.GROUP;
                            model.name = item.getString("name");

                            if (item.has("has_photo")) {
                                if (item.getInt("has_photo") == 1) {
                                    if (item.has("photo_100") && item.has("photo_50")) {
                                        model.photo = item.getString("photo_50");
                                        model.photoBig = item.getString("photo_100");
                                        model.isPhoto = true;
                                    }
                                }
                            }

                            if (item.has("verified")) {
                                model.verified = item.getInt("verified") == 1;
                            } else {
                                model.verified = false;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any exception, such as a missing required key, discards the partly filled model and
            // returns null.
            model = null;
        }
        return model;
    }

    /**
     * Falls back to the default camera image url unless both photo urls are set.
     */
    public Uri getUri() {
        Uri uri;
        if (!isPhoto())
            uri = Uri.parse("http://vk.com/images/camera_100.png");
        else
            uri = Uri.parse(photoBig);
        return uri;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        if(isPhoto) {
            json.put("photo", photo);
            json.put("photoBig", photoBig);
        }
        json.put("type", type);
        json.put("verified", verified ? 1 : 0);
        // Marks the compact form so that parse reads it back through its first branch. other is
        // not written, so a LINK owner loses its url on a round trip.
        json.put("sql", 1);

        if (sex != 0)
            json.put("sex", sex);

        return json;
    }

    public String toString() {
        String json = null;
        try {
            json = toJSON().toString();
        } catch (JSONException e) {
        }
        // Returns null, not "{}", when toJSON throws.
        return json;
    }

    /**
     * Each owner is registered with VKAPI inside the loop, while the whole list reaches VKStorage
     * in a single call posted to the UI thread. An entry that throws is skipped without stopping
     * the rest.
     */
    public static void parsePages(JSONArray items) {
        if (items == null || items.length() == 0) return;

        ArrayList<OwnerObject> owners = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            try {
                final OwnerObject owner = OwnerObject.parse(items.getJSONObject(i));
                owners.add(owner);
                VKAPI.getInstance().addOwner(owner);
            } catch (Throwable e) {
            }
        }
        if (owners.size() != 0)
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    VKStorage.getInstance().addOwners(owners);
                }
            });
    }
}
