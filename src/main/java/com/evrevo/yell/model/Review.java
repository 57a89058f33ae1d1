/*
 * Review of a company or user target, parsed from JSON together with its comments, photos and
 * sweepstake prize. fromJson checks isValid first, then fillFrom fills the shared fields through
 * fillBase and the target through fillTarget. FeedItem and Story reuse these static fillers on
 * their own instances. The name, address and last photo come from the company summary when one was
 * parsed, and otherwise from the fields that fillTarget set directly.
 */
package com.evrevo.yell.model;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.i.Converter;
import com.evrevo.common.i.Tag;
import com.evrevo.yell.model.company.CompanySummary;
import com.evrevo.yell.model.user.User;

import java.util.ArrayList;

import org.json.JSONObject;

public class Review extends CompanyContent implements Tag, LoadAwareItem
{
    /**
     * Comment under a review. Official comments get an author built from the review's target
     * instead of from a user object.
     */
    public static class ReviewComment extends Verifiable
    {
        public int rank;
        public boolean official;
    }

    /**
     * A status of 1 means ready: markReady sets it and isReady tests for it.
     */
    public int status;
    public int score;
    public int useful;
    public int commentsCount;

    public ArrayList<Photo> photos;
    public boolean canReply;
    public boolean pinned;
    public boolean isVoted;
    public boolean canVote;
    public boolean canEdit;

    public ArrayList<ReviewComment> comments;
    public String link;
    /** The review has a public link, so it can be shared. */
    public boolean shareable;

    public String prize;
    public String prizeCode;

    private String lastPhoto;
    private String userName;
    public long reviewerId;

    /**
     * An empty object gives null. The owner may be null, and then an official comment keeps only
     * official_avatar as its author's image.
     */
    public static ReviewComment parseComment(JSONObject json, final Review owner)
    {
        if (ArrayUtils.isEmpty(json))
        {
            return null;
        }

        ReviewComment res = new ReviewComment();
        fillBase(json, res);
        res.verified = json.optBoolean("published");
        res.authored = true;
        res.official = json.optBoolean("official");
        if (res.official)
        {
            res.author = new User();
            res.author.avatar = res.author.avatarBig = ArrayUtils.getString(json, "official_avatar");
            if (owner != null)
            {
                res.author.id = owner.targetId;
                res.author.name = owner.getName();

                // Without an official avatar, the target's last photo serves as both avatar sizes.
                if (CommonUtils.isBlank(res.author.avatarBig))
                {
                    res.author.avatar = res.author.avatarBig = owner.getLastPhoto();
                }
            }
        }
        return res;
    }

    public static Review fromJson(JSONObject json, boolean parseComments, boolean authorRequired)
    {
        if (!isValid(json, authorRequired))
        {
            return null;
        }

        final Review result = new Review();
        fillFrom(result, json, parseComments);

        return result;
    }

    /**
     * A parsed company summary wins and marks the review ready. If none is parsed, the id, name
     * and last photo are taken from the target JSON one by one, each only when it is present.
     */
    public static void fillTarget(Review target, JSONObject json)
    {
        if (json != null)
        {
            target.company = CompanySummary.fromJson(json);
            if (target.company != null)
            {
                target.markReady();
                target.targetId = target.company.id;
            }
            else
            {
                if (!hasField(json, "id"))
                {
                    target.targetId = json.optLong("id");
                }
                if (!hasField(json, "name"))
                {
                    target.userName = getLocalizedName(json.optJSONObject("name"));
                }
                if (!json.isNull("last_photo"))
                {
                    // last_photo is an object whose photo field holds the URL.
                    target.setLastPhoto(ArrayUtils.getString(json.optJSONObject("last_photo"), "photo"));
                }
            }
        }
    }

    /**
     * Fills every review field from JSON on an existing instance. Comments and the sweepstake
     * winner are read only when parseComments is set.
     */
    public static void fillFrom(final Review target, JSONObject json, boolean parseComments)
    {
        fillBase(json, target);
        // reviewerId mirrors the author's id. Without a parsed author it keeps its earlier value,
        // which Story then fills from user_id.
        if (target.author != null)
        {
            target.reviewerId = target.author.id;
        }

        target.score = json.optInt("score");
        target.useful = json.optInt("useful");
        target.commentsCount = json.optInt("comments_count");
        target.canReply = json.optBoolean("can_reply");
        target.isVoted = json.optBoolean("is_voted");
        target.canVote = json.optBoolean("can_vote");
        target.canEdit = json.optBoolean("can_edit");
        target.verified = json.optBoolean("published");
        target.link = ArrayUtils.getString(json, "link");
        // A blank or absent link makes the review not shareable.
        target.shareable = !CommonUtils.isBlank(target.link);

        if (!hasField(json, "target"))
        {
            fillTarget(target, json.optJSONObject("target"));
        }

        target.photos = ArrayUtils.parseList(json, "photos",
                new Converter<JSONObject, Photo>()
                {
                    @Override
                    public Photo apply(JSONObject input)
                    {
                        return Photo.fromJson(input);
                    }
                }
        );

        if (parseComments)
        {
            target.comments = ArrayUtils.parseList(json, "comments",
                    new Converter<JSONObject, ReviewComment>()
                    {
                        @Override
                        public ReviewComment apply(JSONObject input)
                        {
                            // This runs after fillTarget, so official comments can take the
                            // target's id, name and photo from the review.
                            return parseComment(input, target);
                        }
                    }
            );

            final JSONObject winner = hasField(json, "sweepstake_winner") ? null : json.optJSONObject("sweepstake_winner");
            if (winner != null)
            {
                target.prize = ArrayUtils.getString(winner, "prize");
                target.prizeCode = ArrayUtils.getString(winner, "code");
            }
        }
    }

    private static void fillBase(JSONObject json, UserContent target)
    {
        target.id = json.optLong("id");
        // Seconds are turned into milliseconds, so 1700 becomes 1700000.
        target.timestamp = json.optLong("added") * 1000L;
        target.text = stripHtml(ArrayUtils.getString(json, "text"));

        target.author = User.parse(json.optJSONObject("user"));
    }

    public static boolean isValid(JSONObject json, boolean authorRequired)
    {
        // The review is valid only when id and text are present, user too when authorRequired is
        // set, and the id is positive. An id of 0 or -1 fails.
        return !hasField(json, "id")
                && !hasField(json, "text")
                && (!authorRequired || !hasField(json, "user"))
                && json.optLong("id") > 0
                ;
    }

    /**
     * Same as fromJson with the author required, so reviews without a user object are rejected.
     */
    public static Review fromJsonDefault(JSONObject json, boolean parseComments)
    {
        return fromJson(json, parseComments, true);
    }

    protected final void setLastPhoto(String value)
    {
        this.lastPhoto = value;
    }

    public boolean isReady()
    {
        return status == 1;
    }

    public void markReady()
    {
        this.status = 1;
    }

    public String getName()
    {
        // Gives the company name when a summary was parsed, otherwise the localized name that
        // fillTarget read.
        return company != null ? company.name : userName;
    }

    public String getAddress()
    {
        return company != null ? company.getCategoryName() : null;
    }

    public String getLastPhoto()
    {
        // Gives the company summary's photo label, otherwise the URL stored through setLastPhoto.
        return company != null ? company.getPhotoLabel() : lastPhoto;
    }

    // The older app (YellActivity) reads a review in its own shape: these members.
    public com.evrevo.yell.model.User user;
    /** In milliseconds. */
    public long added;
    public String topic;
    public int yes, no;
    public boolean publishedOnAdd;
    public String targetName, about, targetPhoto;
    public long targetCategoryId;
    /**
     * Read and written only through the LoadAwareItem methods below.
     */
    private boolean loading;

    /**
     * The id of -1 marks the "load more" placeholder of a target's review list.
     */
    public static Review empty(long targetId)
    {
        // Only id and targetId are set. status stays 0, so isReady is false.
        final Review r = new Review();
        r.id = -1L;
        r.targetId = targetId;
        return r;
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public boolean isLoading()
    {
        return loading;
    }

    @Override
    public void setLoading(boolean loading)
    {
        this.loading = loading;
    }
}
