/*
 * Stores the social friends of each Dna account in the SocialFriends table, keyed by Dna account
 * id and friend id, with a local secondary index that orders the same rows by name. Both listing
 * methods build an exclusive start key and hand it to one private query helper, which reads a
 * single page of at most count rows. A caller pages by passing the last friend of the previous
 * page. inviteFriend loads one row, sets its invited flag and saves it.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBIndexRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.DynamoDbManager;

import identity.Token;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A social friend of a Dna account; the friend id is the network's table prefix and the social id.
 */
@DynamoDBTable(tableName = "SocialFriends")
public class SocialFriendsEntity {
    /**
     * The name annotation and the name query share this index name, and createTables builds the
     * index from that annotation.
     */
    private static final String NAME_INDEX = "name-index";

    private String dnaAccountId;
    private String friendId;
    private String name;
    private Boolean invited;

    /**
     * The stored friend, or null when there is none.
     */
    public static SocialFriendsEntity fetchById(String dnaAccountId, String friendId, Token token) {
        return DynamoDbManager.mapper().load(SocialFriendsEntity.class, dnaAccountId, friendId);
    }

    /**
     * At most count friends in name order, after the friend of that id and name when they are given.
     */
    public static List<SocialFriendsEntity> findAllFriendsSortedByFriendName(String dnaAccountId, String startFriendId, String startName, int count, Token token) {
        Map<String, AttributeValue> startKey = null;
        // Without both the id and the name of the previous page's last friend, the list starts at
        // the first name.
        if (startFriendId != null && startName != null) {
            startKey = startKey(dnaAccountId, startFriendId);
            // A start key on a local index needs the table's two keys plus the index key, so the
            // name is added to them.
            startKey.put("name", new AttributeValue(startName));
        }
        return query(dnaAccountId, NAME_INDEX, startKey, count);
    }

    /**
     * At most count friends in id order, after the friend of that id when it is given.
     */
    public static List<SocialFriendsEntity> findAllFriendsSortedByFriendId(String dnaAccountId, String startFriendId, int count, Token token) {
        // Example: for friends fb_1, fb_2 and fb_3, a start of fb_2 with count 2 gives only fb_3.
        // Ids sort as strings, so fb_10 would come before fb_2.
        return query(dnaAccountId, null, startFriendId == null ? null : startKey(dnaAccountId, startFriendId), count);
    }

    public static void inviteFriend(String dnaAccountId, String friendId, Token token) {
        // The friend must already be stored, since the loaded row is used directly.
        SocialFriendsEntity friend = fetchById(dnaAccountId, friendId, token);
        friend.setInvited(true);
        DynamoDbManager.mapper().save(friend);
    }

    private static Map<String, AttributeValue> startKey(String dnaAccountId, String friendId) {
        Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
        key.put("dnaAccountId", new AttributeValue(dnaAccountId));
        key.put("friendId", new AttributeValue(friendId));
        return key;
    }

    /**
     * A null index name queries the table itself, ordered by friend id; a null start key reads
     * from the beginning.
     */
    private static List<SocialFriendsEntity> query(String dnaAccountId, String indexName, Map<String, AttributeValue> startKey, int count) {
        SocialFriendsEntity hashKey = new SocialFriendsEntity();
        hashKey.setDnaAccountId(dnaAccountId);
        DynamoDBQueryExpression<SocialFriendsEntity> query = new DynamoDBQueryExpression<SocialFriendsEntity>()
                .withHashKeyValues(hashKey)
                .withIndexName(indexName)
                .withExclusiveStartKey(startKey)
                .withLimit(count);
        // queryPage returns one page only, so fewer than count rows may come back even when more
        // exist.
        return DynamoDbManager.mapper().queryPage(SocialFriendsEntity.class, query).getResults();
    }

    @DynamoDBHashKey
    public String getDnaAccountId() {
        return dnaAccountId;
    }

    public void setDnaAccountId(String dnaAccountId) {
        this.dnaAccountId = dnaAccountId;
    }

    @DynamoDBRangeKey
    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    @DynamoDBIndexRangeKey(localSecondaryIndexName = NAME_INDEX)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @DynamoDBAttribute
    public Boolean getInvited() {
        return invited;
    }

    public void setInvited(Boolean invited) {
        this.invited = invited;
    }
}
