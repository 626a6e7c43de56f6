/*
 * Builds script source for the VK API's execute method: several API calls run on the server and
 * come back as one object. Both methods are static and return fixed strings that take no
 * arguments.
 */
package join.condi.audios.sdk;

public class VKExecutes {
    /**
     * Fetches popular tracks, shuffled recommendations, 20 audio posts from one community source,
     * 10 from the user's own feed, and one wall post. Profiles and groups from the feed and that
     * post are joined with +, so the result has authors for both.
     */
    public static String getNew() {
        return
                "var popular = API.audio.getPopular();\n" +
                "var recommendations = API.audio.getRecommendations({\"shuffle\":1});\n" +

                "var club = API.newsfeed.get({\"source_ids\":-4100014,\"count\":20," +
                    "\"filters\":\"audio\",\"fields\":\"verified,has_photo,photo_50,photo_100,photo_200\"});\n" +
                "var feed = API.newsfeed.get({\"count\":10," +
                    "\"filters\":\"audio\",\"fields\":\"verified,has_photo,photo_50,photo_100,photo_200\"});\n" +
                "var profiles = feed.profiles;\n" +
                "var groups = feed.groups;\n" +

                "var post = API.wall.getById({\"posts\":\"-125257335_215\",\"extended\":1," +
                    "\"fields\":\"verified,has_photo,photo_50,photo_100,photo_200\"});\n" +
                "var profiles = profiles + post.profiles;\n" +
                "var groups = groups + post.groups;\n" +

                "return {\"groups\":groups,\"profiles\":profiles,\"popular\":popular," +
                    "\"recommendations\":recommendations.items," +
                    "\"new\":club.items,\"feed\":feed.items};\n\n\n\n\n\n\n\n";
    }

    /**
     * Caps the count at 10 and walks the indices downward. With 15 popular tracks it reads items 9
     * down to 0 and returns ten "artist - title" entries in reverse order.
     */
    public static String getHint() {
        return
                "var audios = API.audio.getPopular({\"genre_id\":2});\n" +
                "var titles = [];\nvar i = audios.length;\n" +
                "if (i > 10) {\n    i = 10;\n}\n" +
                "var audio;\nwhile (i != 0) {\n    i = i - 1;\n    audio = audios[i];\n" +
                    "    titles.push({\"title\":audio.artist + \" - \" + audio.title});\n" +
                "}\n" +
                "return {\"items\":titles};";
    }
}
