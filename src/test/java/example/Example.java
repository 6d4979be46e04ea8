/*
 * Walks one account through the main jobs, against the DynamoDB that the settings name. It creates
 * the tables and stores a Level1 account, its profile, a Facebook token row, three friends and
 * three events. It then prints the profile's scores, a page of friends by name and a page of
 * events, and runs an invite, a wall post and a logout. Each job returns a future, and result
 * waits up to 30 seconds for it, so a failed job ends main with its exception.
 */
package example;

import com.google.common.collect.Sets;

import constants.LocaleCollection;
import constants.SocialNetworks;

import db.DynamoDbManager;
import db.model.DnaUserProfileEntity;
import db.model.Level1AccountEntity;
import db.model.SocialFriendsEntity;
import db.model.StandartEventEntity;
import db.model.fb.FacebookTokenEntity;

import identity.Token;

import java.util.concurrent.TimeUnit;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

import services.Level2AccountService;

/**
 * Stores one account and runs a few jobs of Level2AccountService on it. Run it through stubs/run.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        DynamoDbManager.createTables();

        Level1AccountEntity level1 = new Level1AccountEntity();
        level1.setLevel1accountId("level1-example");
        level1.setDnaAccountId("dna-example");
        DnaUserProfileEntity profile = new DnaUserProfileEntity();
        profile.setAccountId("dna-example");
        profile.setFbAccountId("fb-example");
        // 149.7 lies between the Apprentice start of 50 and the Expert start of 150, so the post
        // carries rank Apprentice.
        profile.setScores(149.7);
        profile.setLevel1AccountIds(Sets.newHashSet("level1-example"));
        DynamoDbManager.mapper().batchSave(level1, profile);
        FacebookTokenEntity.updateToken("fb-example", "example-access-token", null, null, null);
        String[] names = {"Ann", "Bob", "Cid"};
        for (int i = 0; i < names.length; i++) {
            SocialFriendsEntity friend = new SocialFriendsEntity();
            friend.setDnaAccountId("dna-example");
            // Ids fb_300, fb_299 and fb_298 go to Ann, Bob and Cid, so id order runs against name
            // order.
            friend.setFriendId(SocialNetworks.Facebook.getTableIdPrefix() + (300 - i));
            friend.setName(names[i]);
            StandartEventEntity event = new StandartEventEntity();
            event.setDnaAccountId("dna-example");
            event.setIndex((long) i);
            event.setEventCode("event-" + i);
            DynamoDbManager.mapper().batchSave(friend, event);
        }

        Token token = new Token("level1-example");
        System.out.println("Scores: " + result(Level2AccountService.dnaOwnProfileOrThrowEntityNotFound(token)).getScores());
        // Prints Ann and Bob, the first page of two by name.
        for (SocialFriendsEntity friend : result(Level2AccountService.socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException(null, SocialNetworks.Facebook, 2, token)))
            System.out.println("Friend: " + friend.getName() + " (" + friend.getFriendId() + ")");
        // Prints events 2 and 1, highest index first.
        for (StandartEventEntity event : result(Level2AccountService.eventListOrThrowEntityNotFoundOrRelatedObjectNotExistException(null, 2, token)))
            System.out.println("Event: " + event.getIndex() + " " + event.getEventCode());
        // Social id 299 is Bob's friend row fb_299, so the next line prints true.
        result(Level2AccountService.inviteSocialFriendOrThrowEntityNotFoundOrRelatedObjectNotExistException("299", SocialNetworks.Facebook, token));
        System.out.println("Invited Bob: " + SocialFriendsEntity.fetchById("dna-example", "fb_299", token).getInvited());
        result(Level2AccountService.shareOnOwnWallOrThrowException(SocialNetworks.Facebook, "level-up", LocaleCollection.en, token));
        System.out.println("Shared on the Facebook wall");
        result(Level2AccountService.logoutOrThrowEntityNotFound(token));
        // Prints true once logout has deleted the Level1 row that the token names.
        System.out.println("Logged out: " + (Level1AccountEntity.fetchByToken(token) == null));
    }

    private static <T> T result(Future<T> future) throws Exception {
        return Await.result(future, Duration.create(30, TimeUnit.SECONDS));
    }
}
