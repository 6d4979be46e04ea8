/*
 * Runs each Level2AccountService job end to end against DynamoDB and the stub social servers,
 * checking both the results and what stays stored. Each test builds its own rows under fresh
 * random ids through account, level1 and friends, which set the shared fields level1Id, dnaId and
 * token. Because of this, tests do not see each other's data and need no cleanup. Jobs return
 * futures: result waits for a value, and failure waits and returns the exception that a failed job
 * ended with.
 */
package services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import constants.LocaleCollection;
import constants.SocialNetworks;

import db.DynamoDbManager;
import db.model.DnaUserProfileEntity;
import db.model.Level1AccountEntity;
import db.model.SocialFriendsEntity;
import db.model.StandartEventEntity;
import db.model.fb.FacebookTokenEntity;
import db.model.vk.VkontakteTokenEntity;

import exceptions.EntityNotFoundException;
import exceptions.RelatedObjectNotExistException;

import identity.Token;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;
import org.junit.BeforeClass;
import org.junit.Test;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

import services.Level2AccountService.AccountContainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs the jobs against the servers that stubs/run starts.
 */
public class Level2AccountServiceTest {
    /**
     * Bound for every wait on a job's future; a job still running after it makes the test fail.
     */
    private static final Duration TIMEOUT = Duration.create(30, TimeUnit.SECONDS);

    /**
     * Set by account for the test that calls it; JUnit makes a new instance for each test, so
     * these values never carry over.
     */
    private String level1Id;
    private String dnaId;
    private Token token;

    /**
     * Runs once before all tests; existing tables are kept, so rows from earlier runs remain.
     */
    @BeforeClass
    public static void createTables() throws Exception {
        DynamoDbManager.createTables();
    }

    // ---- accounts and profiles

    @Test
    public void ownProfileIsTheStoredOne() throws Exception {
        // A profile scored 42.0 must come back as the profile of the token's Level1 account.
        account("fb-" + newId(), null, 42.0);
        DnaUserProfileEntity profile = result(Level2AccountService.dnaOwnProfileOrThrowEntityNotFound(token));
        assertEquals(dnaId, profile.getAccountId());
        assertEquals(42.0, profile.getScores(), 0);
    }

    @Test
    public void tokenWithoutLevel1AccountFails() throws Exception {
        // A random id names no Level1 row, and the job must end with EntityNotFoundException.
        assertTrue(failure(Level2AccountService.dnaOwnProfileOrThrowEntityNotFound(new Token(newId()))) instanceof EntityNotFoundException);
    }

    @Test
    public void logoutDeletesTheLevel1AccountAndDetachesIt() throws Exception {
        // account attaches other-level1 beside the token's id, so after detaching, the set still
        // holds one id instead of becoming null.
        account(null, null, 0.0);
        result(Level2AccountService.logoutOrThrowEntityNotFound(token));
        assertNull(Level1AccountEntity.fetchByToken(token));
        assertEquals(Sets.newHashSet("other-level1"), DnaUserProfileEntity.fetchById(dnaId, token).getLevel1AccountIds());
    }

    @Test
    public void logoutWithoutProfileFailsAndDeletesNothing() throws Exception {
        token = new Token(newId());
        // The Level1 row points to a random Dna id that has no profile.
        level1(token.getAccountId(), newId());
        assertTrue(failure(Level2AccountService.logoutOrThrowEntityNotFound(token)) instanceof EntityNotFoundException);
        // The failed logout must leave the Level1 row in place.
        assertEquals(token.getAccountId(), Level1AccountEntity.fetchByToken(token).getLevel1accountId());
    }

    @Test
    public void deletedNetworkHasNoTokenAnyMore() throws Exception {
        String fbId = "fb-" + newId();
        account(fbId, null, 0.0);
        // A Facebook token row is stored so that the failing fill afterwards is due only to the
        // cleared account id.
        FacebookTokenEntity.updateToken(fbId, "access", null, null, token);
        assertNull(result(Level2AccountService.deleteNetworkOrThrowEntityNotFound(SocialNetworks.Facebook, token)).getFbAccountId());
        assertTrue(failure(fill(SocialNetworks.Facebook)) instanceof EntityNotFoundException);
    }

    // ---- social tokens

    @Test
    public void fillCarriesTheTokenOfThatNetworkOnly() throws Exception {
        // Both networks are linked with distinct tokens, so a container holding the wrong one
        // would show up.
        String fbId = "fb-" + newId(), vkId = "vk-" + newId();
        account(fbId, vkId, 0.0);
        FacebookTokenEntity.updateToken(fbId, "fb-access", null, null, token);
        VkontakteTokenEntity.updateToken(vkId, "vk-access", null, null, token);

        AccountContainer facebook = result(fill(SocialNetworks.Facebook));
        assertEquals("fb-access", facebook.getFacebookTokenEntity().getAccessToken());
        assertNull(facebook.getVkontakteTokenEntity());

        AccountContainer vkontakte = result(fill(SocialNetworks.Vkontakte));
        assertEquals("vk-access", vkontakte.getVkontakteTokenEntity().getAccessToken());
        assertNull(vkontakte.getFacebookTokenEntity());
    }

    @Test
    public void fillFailsWithoutNetworkIdOrTokenRow() throws Exception {
        // Facebook lacks an account id, while Vkontakte has an id but no token row; both cases
        // must fail the same way.
        account(null, "vk-" + newId(), 0.0);
        assertTrue(failure(fill(SocialNetworks.Facebook)) instanceof EntityNotFoundException);
        assertTrue(failure(fill(SocialNetworks.Vkontakte)) instanceof EntityNotFoundException);
    }

    @Test
    public void updateStoresTokenExpiryAndRefreshDate() throws Exception {
        String vkId = "vk-" + newId();
        account(null, vkId, 0.0);
        VkontakteTokenEntity.updateToken(vkId, "old", null, null, token);

        // Taken before the call, this value and the time read after the call bracket the expiry
        // that the job computes from 3600 seconds.
        LocalDateTime before = LocalDateTime.now().plusSeconds(3600);
        // The refresh time is given as ISO text and must be stored as the same local date-time.
        result(Level2AccountService.updateAccessTokenForSocialNetworkOrThrowEntityNotFound("new", "3600", "2026-01-02T03:04:05", SocialNetworks.Vkontakte, token));
        VkontakteTokenEntity stored = VkontakteTokenEntity.fetchById(vkId, token);
        assertEquals("new", stored.getAccessToken());
        assertTrue(!stored.getExpireTime().isBefore(before) && !stored.getExpireTime().isAfter(LocalDateTime.now().plusSeconds(3600)));
        assertEquals(new LocalDateTime(2026, 1, 2, 3, 4, 5), stored.getRefreshTime());

        // "0" means no expiry; a refresh date that doesn't parse is left out.
        result(Level2AccountService.updateAccessTokenForSocialNetworkOrThrowEntityNotFound("newer", "0", "not a date", SocialNetworks.Vkontakte, token));
        // The nulls of the second update replace the earlier expiry and refresh values instead of
        // keeping them.
        stored = VkontakteTokenEntity.fetchById(vkId, token);
        assertEquals("newer", stored.getAccessToken());
        assertNull(stored.getExpireTime());
        assertNull(stored.getRefreshTime());
    }

    // ---- friends and events

    @Test
    public void friendsByNameInTwoPages() throws Exception {
        friends();
        // Names sort as Ann, Bob, Cid while ids run Cid, Bob, Ann, so a page taken in the wrong
        // order would show.
        assertEquals(List.of("Ann", "Bob"), names(result(Level2AccountService.socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException(null, SocialNetworks.Facebook, 2, token))));
        // Start 2 stands for friend fb_2, Bob, the last of the first page, so the next page holds
        // only Cid.
        assertEquals(List.of("Cid"), names(result(Level2AccountService.socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException("2", SocialNetworks.Facebook, 2, token))));
    }

    @Test
    public void friendsByIdInTwoPages() throws Exception {
        friends();
        assertEquals(List.of("Cid", "Bob"), names(result(Level2AccountService.socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException(null, SocialNetworks.Facebook, 2, token))));
        // Start 2 is fb_2, Bob, so the page after it holds fb_3, Ann.
        assertEquals(List.of("Ann"), names(result(Level2AccountService.socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException("2", SocialNetworks.Facebook, 2, token))));
    }

    @Test
    public void friendsFromUnknownStartOrWithoutDnaIdFail() throws Exception {
        friends();
        // Friend ids carry the network prefix: vk_2 is not stored although fb_2 is.
        assertTrue(failure(Level2AccountService.socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException("2", SocialNetworks.Vkontakte, 2, token)) instanceof RelatedObjectNotExistException);
        // fb_9 is not stored, so paging from it fails instead of returning an empty page.
        assertTrue(failure(Level2AccountService.socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException("9", SocialNetworks.Facebook, 2, token)) instanceof RelatedObjectNotExistException);

        token = new Token(newId());
        // A Level1 row with no Dna id must fail both listings with EntityNotFoundException.
        level1(token.getAccountId(), null);
        assertTrue(failure(Level2AccountService.socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException(null, SocialNetworks.Facebook, 2, token)) instanceof EntityNotFoundException);
        assertTrue(failure(Level2AccountService.socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException(null, SocialNetworks.Facebook, 2, token)) instanceof EntityNotFoundException);
    }

    @Test
    public void eventsInTwoPagesHighestIndexFirst() throws Exception {
        account(null, null, 0.0);
        for (long index = 1; index <= 3; index++) {
            StandartEventEntity event = new StandartEventEntity();
            event.setDnaAccountId(dnaId);
            event.setIndex(index);
            // These events carry no event code; only the index order matters here.
            DynamoDbManager.mapper().save(event);
        }
        assertEquals(List.of(3L, 2L), indexes(result(Level2AccountService.eventListOrThrowEntityNotFoundOrRelatedObjectNotExistException(null, 2, token))));
        // Resuming after index 2 leaves index 1 alone.
        assertEquals(List.of(1L), indexes(result(Level2AccountService.eventListOrThrowEntityNotFoundOrRelatedObjectNotExistException(2L, 2, token))));
    }

    @Test
    public void inviteMarksOnlyAStoredFriend() throws Exception {
        friends();
        DnaUserProfileEntity profile = DnaUserProfileEntity.fetchById(dnaId, token);
        // The profile is linked to Facebook and given a token row before inviting, so only the
        // friend id decides the outcomes below.
        profile.setFbAccountId("fb-" + dnaId);
        DynamoDbManager.mapper().save(profile);
        FacebookTokenEntity.updateToken("fb-" + dnaId, "access", null, null, token);
        assertTrue(failure(Level2AccountService.inviteSocialFriendOrThrowEntityNotFoundOrRelatedObjectNotExistException("9", SocialNetworks.Facebook, token)) instanceof RelatedObjectNotExistException);
        result(Level2AccountService.inviteSocialFriendOrThrowEntityNotFoundOrRelatedObjectNotExistException("2", SocialNetworks.Facebook, token));
        List<String> invited = new ArrayList<String>();
        // A page of 9 holds all three friends.
        for (SocialFriendsEntity friend : result(Level2AccountService.socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException(null, SocialNetworks.Facebook, 9, token)))
            if (Boolean.TRUE.equals(friend.getInvited()))
                invited.add(friend.getName());
        assertEquals(List.of("Bob"), invited);
    }

    // ---- share on the own wall

    @Test
    public void shareOnEachWallPostsRankAndTruncatedScores() throws Exception {
        String fbId = "fb-" + newId(), vkId = "vk-" + newId();
        // Scores of 149.7 rank as Apprentice and are posted as 149, cut to a whole number.
        account(fbId, vkId, 149.7);
        // Each access token equals its account id, so reading the wall by token finds only this
        // test's posts.
        FacebookTokenEntity.updateToken(fbId, fbId, null, null, token);
        VkontakteTokenEntity.updateToken(vkId, vkId, null, null, token);

        result(Level2AccountService.shareOnOwnWallOrThrowException(SocialNetworks.Facebook, "level-up", LocaleCollection.en, token));
        // The Russian locale puts the rank in Russian in the Vkontakte post.
        result(Level2AccountService.shareOnOwnWallOrThrowException(SocialNetworks.Vkontakte, "level-up", LocaleCollection.ru, token));

        // Facebook posts are read back from the stub feed as message fields, and Vkontakte posts
        // from wall.get as text fields.
        assertEquals(List.of("level-up : Apprentice : 149"), wall("FACEBOOK_API_URL", "/me/feed?access_token=" + fbId).findValuesAsText("message"));
        assertEquals(List.of("level-up : Ученик : 149"), wall("VKONTAKTE_API_URL", "/method/wall.get?access_token=" + vkId).findValuesAsText("text"));
    }

    @Test
    public void shareFailsWhenRefusedOrWithoutToken() throws Exception {
        String fbId = "fb-" + newId(), vkId = "vk-" + newId();
        account(fbId, vkId, 0.0);
        // No token row is stored yet, so sharing fails as a missing entity.
        assertTrue(failure(Level2AccountService.shareOnOwnWallOrThrowException(SocialNetworks.Vkontakte, "level-up", LocaleCollection.en, token)) instanceof EntityNotFoundException);

        // A token row without an access token: Facebook refuses with HTTP 400, Vkontakte with an error object.
        FacebookTokenEntity.updateToken(fbId, null, null, null, token);
        VkontakteTokenEntity.updateToken(vkId, null, null, null, token);
        // A refusal surfaces as the IllegalStateException that SocialGrabber throws.
        assertTrue(failure(Level2AccountService.shareOnOwnWallOrThrowException(SocialNetworks.Facebook, "level-up", LocaleCollection.en, token)) instanceof IllegalStateException);
        assertTrue(failure(Level2AccountService.shareOnOwnWallOrThrowException(SocialNetworks.Vkontakte, "level-up", LocaleCollection.en, token)) instanceof IllegalStateException);
    }

    // ---- helpers

    private static String newId() {
        // Random ids keep each test's rows apart in the shared tables.
        return UUID.randomUUID().toString();
    }

    private static void level1(String level1Id, String dnaId) {
        Level1AccountEntity level1 = new Level1AccountEntity();
        level1.setLevel1accountId(level1Id);
        level1.setDnaAccountId(dnaId);
        // A null Dna id leaves that attribute out of the new row.
        DynamoDbManager.mapper().save(level1);
    }

    // Stores a Level1 account and its profile, with a second Level1 account attached to it.
    private void account(String fbAccountId, String vkAccountId, Double scores) {
        // Replaces the instance's ids and token, so a test must call it before reading them.
        level1Id = newId();
        dnaId = newId();
        token = new Token(level1Id);
        level1(level1Id, dnaId);
        DnaUserProfileEntity profile = new DnaUserProfileEntity();
        profile.setAccountId(dnaId);
        profile.setFbAccountId(fbAccountId);
        profile.setVkAccountId(vkAccountId);
        profile.setScores(scores);
        profile.setLevel1AccountIds(Sets.newHashSet(level1Id, "other-level1"));
        DynamoDbManager.mapper().save(profile);
    }

    // Friends whose id order (Cid, Bob, Ann) is not their name order.
    private void friends() {
        account(null, null, 0.0);
        String[] names = {"Cid", "Bob", "Ann"};
        for (int i = 0; i < names.length; i++) {
            SocialFriendsEntity friend = new SocialFriendsEntity();
            friend.setDnaAccountId(dnaId);
            // Cid, Bob and Ann get the ids fb_1, fb_2 and fb_3.
            friend.setFriendId(SocialNetworks.Facebook.getTableIdPrefix() + (i + 1));
            friend.setName(names[i]);
            DynamoDbManager.mapper().save(friend);
        }
    }

    private Future<AccountContainer> fill(SocialNetworks network) {
        // Fills the container for the token of the current test.
        return Level2AccountService.fillWithLevel1ANDSocialTokenEntityANDDnaAccountByTokenAndSocialNetworkOrThrowEntityNotFound(network, token);
    }

    private static List<String> names(List<SocialFriendsEntity> friends) {
        List<String> names = new ArrayList<String>();
        for (SocialFriendsEntity friend : friends)
            names.add(friend.getName());
        return names;
    }

    private static List<Long> indexes(List<StandartEventEntity> events) {
        List<Long> indexes = new ArrayList<Long>();
        for (StandartEventEntity event : events)
            indexes.add(event.getIndex());
        return indexes;
    }

    private static JsonNode wall(String baseUrlSetting, String path) throws Exception {
        // Reads a stub server's record of posts with a plain GET, at the same base URL setting the
        // service used.
        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getenv(baseUrlSetting) + path)).build();
        return new ObjectMapper().readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    private static <T> T result(Future<T> future) throws Exception {
        // Throws the job's own exception when its future failed, or a timeout after 30 seconds.
        return Await.result(future, TIMEOUT);
    }

    private static Throwable failure(Future<?> future) throws Exception {
        Await.ready(future, TIMEOUT);
        // value holds the finished Try; failed().get() yields its exception, and it throws when
        // the job succeeded, which fails the test.
        return future.value().get().failed().get();
    }
}
