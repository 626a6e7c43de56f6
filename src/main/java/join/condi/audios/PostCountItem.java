/*
 * Mutable counters and flags for one post's like and repost bar, with getItemId building the
 * post's key from ownerId and postId.
 */
package join.condi.audios;

/**
 * Like and repost bar under a post's audios.
 */
public class PostCountItem {
    public int ownerId, postId, likeCount, repostCount;
    public boolean isLike, isRepost;

    /**
     * Same form as PostObject.getItemId: owner -1 and post 5 give "-1_5".
     */
    public String getItemId() {
        return ownerId + "_" + postId;
    }
}
