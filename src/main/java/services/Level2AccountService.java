/*
 * Runs account workflows asynchronously, keyed by an authentication Token. Each public static
 * method first loads the level-1 account for the token. Some then load the DNA user profile and
 * the Facebook or Vkontakte token record, collecting them in an immutable AccountContainer. Each
 * stage is a Scala Future created with Akka's Futures.future and chained with flatMap, so a stage
 * runs only after the previous one succeeds. A thrown EntityNotFoundException,
 * RelatedObjectNotExistException or IllegalArgumentException fails the returned future and is not
 * thrown to the caller. The loaded entities then drive friend listing, event listing, invitations,
 * wall sharing, social token updates, network removal and logout.
 */
package services;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;

import com.google.common.collect.Lists;

import constants.LocaleCollection;
import constants.RankCollections;
import constants.SocialNetworks;

import db.model.DnaUserProfileEntity;
import db.model.Level1AccountEntity;
import db.model.SocialFriendsEntity;
import db.model.StandartEventEntity;
import db.model.fb.FacebookTokenEntity;
import db.model.vk.VkontakteTokenEntity;

import exceptions.EntityNotFoundException;
import exceptions.RelatedObjectNotExistException;

import executors.BigBird;

import helpers.SocialGrabber;

import identity.Token;

import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Future;

public class Level2AccountService {
    /**
     * Shared by every method and anonymous callable here; each message begins with the method
     * name, so entries from interleaved futures can be told apart.
     */
    private static final Logger logger = LoggerFactory.getLogger(Level2AccountService.class);

    /**
     * Loads the level-1 account, then the DNA profile named by its getDnaAccountId(), and returns
     * a container holding both. The profile lookup is a second future on the AWS executor that
     * starts only after the first completes. It fails with EntityNotFoundException if either
     * record is missing.
     */
    public static Future<AccountContainer> fillWithLevel1ANDDnaAccountByTokenOrThrowEntityNotFound(final Token token) {

        // If the level-1 lookup fails, flatMap never calls the mapper, and that same failure
        // becomes the result of the returned future.
        return fillWithLevel1AccountByTokenOrThrowEntityNotFound(token).
                flatMap(new Mapper<AccountContainer, Future<AccountContainer>>() {
                    @Override
                    public Future<AccountContainer> apply(final AccountContainer accountContainer) {
                        // The blocking fetch is wrapped in Futures.future so it runs on the AWS
                        // executor, and flatMap flattens this inner future into the result.
                        return Futures.future(new Callable<AccountContainer>() {
                            @Override
                            public AccountContainer call() throws Exception {
                                logger.info("fillWithLevel1ANDDnaAccountByTokenOrThrowEntityNotFound");

                                AccountContainer resultContainer = accountContainer;

                                // The profile id comes from the level-1 record, and the token is
                                // forwarded, as it is with every fetch in this class.
                                DnaUserProfileEntity dnaUserProfileEntity = DnaUserProfileEntity.fetchById(resultContainer.getLevel1AccountEntity().getDnaAccountId(), token);

                                // A null result means there is no profile for that id; the throw
                                // fails the future and attaches the token's account id.
                                if (dnaUserProfileEntity == null)
                                    throw new EntityNotFoundException("Error : fillWithLevel1ANDDnaAccountByTokenOrThrowEntityNotFound : DnaUserProfileEntity does not exist", token.getAccountId());

                                // withDnaUserProfileEntity builds a new container, so the
                                // container passed in from the first stage is left as it was.
                                resultContainer = resultContainer.withDnaUserProfileEntity(dnaUserProfileEntity);

                                return resultContainer;
                            }
                        }, BigBird.awsExecutionContext());
                    }
                }, BigBird.awsExecutionContext()
        );
    }

    /**
     * Does the same two lookups as the method above, then loads the social token record for the
     * chosen network: Facebook through the profile's getFbAccountId(), Vkontakte through
     * getVkAccountId(). The returned container holds the level-1 account, the profile and exactly
     * one token entity, and the other token field stays null. Any missing link or record fails the
     * future with EntityNotFoundException.
     */
    public static Future<AccountContainer> fillWithLevel1ANDSocialTokenEntityANDDnaAccountByTokenAndSocialNetworkOrThrowEntityNotFound(final SocialNetworks network, final Token token) {

        return fillWithLevel1AccountByTokenOrThrowEntityNotFound(token).
                flatMap(new Mapper<AccountContainer, Future<AccountContainer>>() {
                    @Override
                    public Future<AccountContainer> apply(final AccountContainer accountContainer) {
                        return Futures.future(new Callable<AccountContainer>() {
                            @Override
                            public AccountContainer call() throws Exception {
                                logger.info("fillWithLevel1ANDSocialTokenEntityANDDnaAccountByTokenAndSocialNetworkOrThrowEntityNotFound : social network : " + network.name());

                                AccountContainer resultContainer = accountContainer;

                                // Repeats the profile step of
                                // fillWithLevel1ANDDnaAccountByTokenOrThrowEntityNotFound inline
                                // rather than chaining that method, so the whole chain is two
                                // futures, not three.
                                DnaUserProfileEntity dnaUserProfileEntity = DnaUserProfileEntity.fetchById(resultContainer.getLevel1AccountEntity().getDnaAccountId(), token);

                                if (dnaUserProfileEntity == null)
                                    throw new EntityNotFoundException("Error : fillWithLevel1ANDSocialTokenEntityANDDnaAccountByTokenAndSocialNetworkOrThrowEntityNotFound : DnaUserProfileEntity does not exist", token.getAccountId());

                                resultContainer = resultContainer.withDnaUserProfileEntity(dnaUserProfileEntity);

                                // Networks are compared by identity, which holds for enum
                                // constants. A network other than these two reaches the final else
                                // and throws IllegalArgumentException, which also fails the
                                // future.
                                if (network == SocialNetworks.Facebook) {
                                    // A profile with no linked Facebook id is reported as a
                                    // missing token before any fetch, so fetchById is never called
                                    // with a null id.
                                    if (dnaUserProfileEntity.getFbAccountId() == null)
                                        throw new EntityNotFoundException("Error : fillWithLevel1ANDSocialTokenEntityANDDnaAccountByTokenAndSocialNetworkOrThrowEntityNotFound : FacebookTokenEntity does not exist", token.getAccountId());

                                    FacebookTokenEntity tokenEntity = FacebookTokenEntity.fetchById(dnaUserProfileEntity.getFbAccountId(), token);

                                    // A linked id whose token record cannot be fetched gets the
                                    // same exception and message as an unlinked one, so callers
                                    // cannot tell the two cases apart.
                                    if (tokenEntity == null)
                                        throw new EntityNotFoundException("Error : fillWithLevel1ANDSocialTokenEntityANDDnaAccountByTokenAndSocialNetworkOrThrowEntityNotFound : FacebookTokenEntity does not exist", token.getAccountId());

                                    resultContainer = resultContainer.withFacebookTokenEntity(tokenEntity);

                                    // The Vkontakte field of this container stays null on this
                                    // branch, so callers must read only the getter that matches
                                    // the network they asked for.
                                    return resultContainer;

                                } else if (network == SocialNetworks.Vkontakte) {
                                    // Same guard for Vkontakte: a missing link fails before the
                                    // fetch, and a missing record fails after it, both with the
                                    // same message.
                                    if (dnaUserProfileEntity.getVkAccountId() == null)
                                        throw new EntityNotFoundException("Error : fillWithLevel1ANDSocialTokenEntityANDDnaAccountByTokenAndSocialNetworkOrThrowEntityNotFound : VkontakteTokenEntity does not exist", token.getAccountId());

                                    VkontakteTokenEntity tokenEntity = VkontakteTokenEntity.fetchById(dnaUserProfileEntity.getVkAccountId(), token);

                                    if (tokenEntity == null)
                                        throw new EntityNotFoundException("Error : fillWithLevel1ANDSocialTokenEntityANDDnaAccountByTokenAndSocialNetworkOrThrowEntityNotFound : VkontakteTokenEntity does not exist", token.getAccountId());

                                    // The Facebook field stays null here, mirroring the Facebook
                                    // branch.
                                    resultContainer = resultContainer.withVkontakteTokenEntity(tokenEntity);

                                    return resultContainer;
                                } else
                                    throw new IllegalArgumentException("Error : fillWithLevel1ANDSocialTokenEntityANDDnaAccountByTokenAndSocialNetworkOrThrowEntityNotFound : There is no such network : " + network.name());
                            }
                        }, BigBird.awsExecutionContext());
                    }
                }, BigBird.awsExecutionContext()
        );
    }

    /**
     * First stage of every chain in this class. It fetches the level-1 account for the token on
     * the AWS executor and returns a container with only that field set. A null fetch result fails
     * the future with EntityNotFoundException, so later stages can rely on
     * getLevel1AccountEntity() being non-null.
     */
    public static Future<AccountContainer> fillWithLevel1AccountByTokenOrThrowEntityNotFound(final Token token) {

        return Futures.future(new Callable<AccountContainer>() {
            @Override
            public AccountContainer call() throws Exception {
                logger.info("fillWithLevel1AccountByTokenOrThrowEntityNotFound : start");

                Level1AccountEntity level1AccountEntity = Level1AccountEntity.fetchByToken(token);

                if (level1AccountEntity == null) {
                    throw new EntityNotFoundException("Error : fillWithLevel1AccountByTokenOrThrowEntityNotFound : Level1AccountEntity does not exist", token.getAccountId());
                }

                // Starts from the all-null container and adds the level-1 entity, so the profile
                // and both social token fields are still null when this future completes.
                AccountContainer accountContainer = AccountContainer.defaultAccountContainer();
                accountContainer = accountContainer.withlevel1AccountEntity(level1AccountEntity);

                return accountContainer;
            }

        }, BigBird.awsExecutionContext());
    }

    /**
     * Return DnaUserProfileEntity.
     *
     * @param token - token for authentification
     * @return Future<DnaUserProfileEntity>
     */
    public static Future<DnaUserProfileEntity> dnaOwnProfileOrThrowEntityNotFound(final Token token) {

        // Reuses the level-1 plus profile chain, then unwraps the profile. A missing account or
        // profile fails the future before this mapper runs, so the value returned here is never
        // null.
        return fillWithLevel1ANDDnaAccountByTokenOrThrowEntityNotFound(token).
                flatMap(new Mapper<AccountContainer, Future<DnaUserProfileEntity>>() {
                    @Override
                    public Future<DnaUserProfileEntity> apply(final AccountContainer accountContainer) {
                        return Futures.future(new Callable<DnaUserProfileEntity>() {
                            @Override
                            public DnaUserProfileEntity call() throws Exception {
                                logger.info("dnaOwnProfileOrThrowEntityNotFound : return DnaUserProfileEntity from container");

                                // This field was set by withDnaUserProfileEntity in the previous
                                // stage, after its null check.
                                return accountContainer.getDnaUserProfileEntity();
                            }
                        }, BigBird.awsExecutionContext());
                    }
                }, BigBird.awsExecutionContext()
        );
    }

    /**
     * Return list of social friend, sorted by friend name
     *
     * @param startFromSocialFriendId - social friend id to start from, without the network table prefix
     * @param network                 - SocialNetworks
     * @param count                   - int
     * @param token                   - token for authentification
     * @return Future<List < SocialFriendsEntity>>
     */
    public static Future<List<SocialFriendsEntity>> socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException(final String startFromSocialFriendId, final SocialNetworks network,
                                                                                                                                          final int count, final Token token) {

        // Only the level-1 account is loaded. The DNA id is read straight from it, and no profile
        // or social token fetch is made, so the network argument serves only to prefix the start
        // id.
        return fillWithLevel1AccountByTokenOrThrowEntityNotFound(token).
                flatMap(new Mapper<AccountContainer, Future<List<SocialFriendsEntity>>>() {
                    @Override
                    public Future<List<SocialFriendsEntity>> apply(final AccountContainer accountContainer) {
                        return Futures.future(new Callable<List<SocialFriendsEntity>>() {
                            @Override
                            public List<SocialFriendsEntity> call() throws Exception {
                                logger.info("socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException : start");

                                Level1AccountEntity level1AccountEntity = accountContainer.getLevel1AccountEntity();

                                // Every friend query below is keyed by the DNA id, so a level-1
                                // record without one fails here with EntityNotFoundException
                                // before any friend lookup.
                                if (level1AccountEntity.getDnaAccountId() == null)
                                    throw new EntityNotFoundException("Error : socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException : there is no dnaAccountId", token.getAccountId());

                                String dnaId = level1AccountEntity.getDnaAccountId();

                                // A null start id requests the first page: the start id and start
                                // name are both passed as null, and up to count friends are
                                // returned.
                                if (startFromSocialFriendId == null) {
                                    logger.info("socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException : fetch social friends from start : count : " + count);

                                    List<SocialFriendsEntity> resultList = SocialFriendsEntity.findAllFriendsSortedByFriendName(dnaId, null,
                                            null, count, token);

                                    logger.info("socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException : return friends.size() = " + resultList.size());

                                    return resultList;
                                }

                                logger.info("socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException : first fetch social friend by id");

                                // Friend ids are stored with the network's table prefix, so the
                                // caller's raw network id is prefixed before the lookup; for
                                // example, raw id 12345 becomes the prefix followed by 12345.
                                String socialFriendIdWithTablePrefix = network.getTableIdPrefix().concat(startFromSocialFriendId);

                                // The start friend must exist under this DNA account, and its
                                // record supplies the name used as the paging key.
                                SocialFriendsEntity socialFriendsEntity = SocialFriendsEntity.fetchById(dnaId, socialFriendIdWithTablePrefix, token);

                                // An unknown start id fails with RelatedObjectNotExistException
                                // rather than producing an empty page.
                                if (socialFriendsEntity == null)
                                    throw new RelatedObjectNotExistException("Error : socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException : there is no social friend with this id : " + socialFriendIdWithTablePrefix, token.getAccountId());

                                String startFromName = socialFriendsEntity.getName();

                                // Both the prefixed id and the name of the start friend are
                                // passed, so the query can place itself at that friend within name
                                // order.
                                List<SocialFriendsEntity> resultList = SocialFriendsEntity.findAllFriendsSortedByFriendName(dnaId, socialFriendIdWithTablePrefix,
                                        startFromName, count, token);

                                logger.info("socialNetworkFriendsSortedByNameOrThrowEntityNotFoundOrRelatedObjectNotExistException : return friends.size() = " + resultList.size());

                                return resultList;
                            }
                        }, BigBird.awsExecutionContext());
                    }
                }, BigBird.awsExecutionContext()
        );
    }

    /**
     * Return list of social friend, sorted by friend Id on network
     *
     * @param startFromSocialFriendId - social friend id to start from, without the network table prefix
     * @param network                 - SocialNetworks
     * @param count                   - int
     * @param token                   - token for authentification
     * @return Future<List < SocialFriendsEntity>>
     */
    public static Future<List<SocialFriendsEntity>> socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException(final String startFromSocialFriendId, final SocialNetworks network,
                                                                                                                                              final int count, final Token token) {

        // Follows the same flow as the name-sorted listing, but paging is keyed by the prefixed
        // friend id alone, and no name is needed.
        return fillWithLevel1AccountByTokenOrThrowEntityNotFound(token).
                flatMap(new Mapper<AccountContainer, Future<List<SocialFriendsEntity>>>() {
                    @Override
                    public Future<List<SocialFriendsEntity>> apply(final AccountContainer accountContainer) {
                        return Futures.future(new Callable<List<SocialFriendsEntity>>() {
                            @Override
                            public List<SocialFriendsEntity> call() throws Exception {
                                logger.info("socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException : start");

                                Level1AccountEntity level1AccountEntity = accountContainer.getLevel1AccountEntity();

                                // Like the name-sorted listing, a missing DNA id fails with
                                // EntityNotFoundException before any friend query.
                                if (level1AccountEntity.getDnaAccountId() == null)
                                    throw new EntityNotFoundException("Error : socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException : there is no dnaAccountId", token.getAccountId());

                                String dnaId = level1AccountEntity.getDnaAccountId();

                                // A null start id returns the first page of up to count friends in
                                // id order.
                                if (startFromSocialFriendId == null) {
                                    logger.info("socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException : fetch social friends from start : count : " + count);

                                    List<SocialFriendsEntity> resultList = SocialFriendsEntity.findAllFriendsSortedByFriendId(dnaId, null,
                                            count, token);

                                    logger.info("socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException : return friends.size() = " + resultList.size());

                                    return resultList;
                                }

                                logger.info("socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException : first fetch social friend by id");

                                // The raw network id is prefixed the same way as in the
                                // name-sorted listing, so both listings accept the same cursor
                                // values.
                                String socialFriendIdWithTablePrefix = network.getTableIdPrefix().concat(startFromSocialFriendId);

                                SocialFriendsEntity socialFriendsEntity = SocialFriendsEntity.fetchById(dnaId, socialFriendIdWithTablePrefix, token);

                                // The fetched entity is not used further; it serves only to reject
                                // an unknown start id with RelatedObjectNotExistException.
                                if (socialFriendsEntity == null)
                                    throw new RelatedObjectNotExistException("Error : socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException : there is no social friend with this id : " + socialFriendIdWithTablePrefix, token.getAccountId());

                                // Unlike the name-sorted variant, only the prefixed id is passed
                                // as the cursor, with no name.
                                List<SocialFriendsEntity> resultList = SocialFriendsEntity.findAllFriendsSortedByFriendId(dnaId, socialFriendIdWithTablePrefix,
                                        count, token);

                                logger.info("socialNetworkFriendsSortedByFriendIdOrThrowEntityNotFoundOrRelatedObjectNotExistException : return friends.size() = " + resultList.size());

                                return resultList;
                            }
                        }, BigBird.awsExecutionContext());
                    }
                }, BigBird.awsExecutionContext()
        );
    }

    /**
     * Return list of standart events of the account, sorted by index in descending order,
     * paginated from the given index.
     *
     * @param startFromId - start index for pagination
     * @param count       - count items
     * @param token       - token for authentification
     * @return Future<List < StandartEventEntity>>
     */
    public static Future<List<StandartEventEntity>> eventListOrThrowEntityNotFoundOrRelatedObjectNotExistException(final Long startFromId,
                                                                                                                   final int count, final Token token) {

        // Loads only the level-1 account. It passes that account's DNA id, the start index and the
        // count straight to the event query. startFromId is a boxed Long and is forwarded as
        // given, including null.
        return fillWithLevel1AccountByTokenOrThrowEntityNotFound(token).
                flatMap(new Mapper<AccountContainer, Future<List<StandartEventEntity>>>() {
                    @Override
                    public Future<List<StandartEventEntity>> apply(final AccountContainer accountContainer) {
                        return Futures.future(new Callable<List<StandartEventEntity>>() {
                            @Override
                            public List<StandartEventEntity> call() throws Exception {
                                logger.info("eventListOrThrowEntityNotFoundOrRelatedObjectNotExistException : start");

                                Level1AccountEntity level1AccountEntity = accountContainer.getLevel1AccountEntity();

                                String dnaId = level1AccountEntity.getDnaAccountId();

                                List<StandartEventEntity> result = StandartEventEntity.findAllEventsSortedByIndexInDescOrder(dnaId, startFromId, count, token);

                                return result;
                            }
                        }, BigBird.awsExecutionContext());
                    }
                }, BigBird.awsExecutionContext()
        );
    }

    /**
     * Invite social friend
     *
     * @param friendId - social id
     * @param network  - SocialNetworks
     * @param token    - token for authentification
     * @return Future<Void>
     */
    public static Future<Void> inviteSocialFriendOrThrowEntityNotFoundOrRelatedObjectNotExistException(final String friendId, final SocialNetworks network, final Token token) {

        // Also loads the social token entity, so a network with no linked, stored token fails
        // before the invite is attempted, even though only the profile is read below.
        return fillWithLevel1ANDSocialTokenEntityANDDnaAccountByTokenAndSocialNetworkOrThrowEntityNotFound(network, token).
                flatMap(new Mapper<AccountContainer, Future<Void>>() {
                    @Override
                    public Future<Void> apply(final AccountContainer accountContainer) {
                        return Futures.future(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                logger.info("inviteSocialFriend : " + friendId + " social network : " + network.name());

                                // The DNA id is taken from the loaded profile's getAccountId(),
                                // whereas the friend listings read getDnaAccountId() from the
                                // level-1 record.
                                String dnaId = accountContainer.getDnaUserProfileEntity().getAccountId();

                                // The raw friend id is prefixed with the network's table prefix,
                                // matching how the friend listings look friends up.
                                String socialFriendIdWithTablePrefix = network.getTableIdPrefix().concat(friendId);

                                // The friend must already be in this account's friend list before
                                // it can be invited.
                                SocialFriendsEntity socialFriend = SocialFriendsEntity.fetchById(dnaId, socialFriendIdWithTablePrefix, token);

                                // An unknown friend fails with RelatedObjectNotExistException, and
                                // the message carries the raw, unprefixed id.
                                if (socialFriend == null)
                                    throw new RelatedObjectNotExistException("Error : inviteSocialFriendOrThrowEntityNotFoundOrRelatedObjectNotExistException : Social friend with this id does not exist friendId : " + friendId, token.getAccountId());

                                // Runs only after the existence check above, with the same
                                // prefixed id.
                                SocialFriendsEntity.inviteFriend(dnaId, socialFriendIdWithTablePrefix, token);

                                // A Void future completes with null on success.
                                return null;
                            }
                        }, BigBird.awsExecutionContext());
                    }
                }, BigBird.awsExecutionContext()
        );
    }

    /**
     * For share on social network.
     *
     * @param network   - SocialNetworks
     * @param eventCode - event code
     * @param locale    - LocaleCollection
     * @param token     - token for authentification
     * @return Future<Void>
     */
    public static Future<Void> shareOnOwnWallOrThrowException(final SocialNetworks network, final String eventCode, final LocaleCollection locale, final Token token) {

        // The mapper here does its work directly and returns the future from
        // SocialGrabber.shareOnOwnWall, instead of wrapping a Callable. The flatMap step runs on
        // the social network executor rather than the AWS one.
        return fillWithLevel1ANDSocialTokenEntityANDDnaAccountByTokenAndSocialNetworkOrThrowEntityNotFound(network, token).
                flatMap(new Mapper<AccountContainer, Future<Void>>() {
                    @Override
                    public Future<Void> apply(final AccountContainer accountContainer) {
                        logger.info("shareOnOwnWallOrThrowException : start");

                        // The access token comes from whichever token entity the first stage
                        // loaded for this network; the other network's entity is null in the
                        // container.
                        String socialAccessToken = null;
                        if (network == SocialNetworks.Facebook)
                            socialAccessToken = accountContainer.getFacebookTokenEntity().getAccessToken();
                        else if (network == SocialNetworks.Vkontakte)
                            socialAccessToken = accountContainer.getVkontakteTokenEntity().getAccessToken();
                        else
                            throw new IllegalArgumentException("Error : shareOnOwnWallOrThrowException : There is no such network : " + network.name());

                        // intValue() narrows the stored score to an int, and that one value feeds
                        // both the rank lookup and the share call.
                        int scores = accountContainer.getDnaUserProfileEntity().getScores().intValue();

                        String rank = null;

                        // Only en and ru have rank names. Any other locale throws
                        // IllegalArgumentException inside the mapper, which fails the returned
                        // future. For example, locale ru picks the Russian rank name for the
                        // score.
                        if (locale == LocaleCollection.en)
                            rank = RankCollections.getRankByScore(scores).getRank_en();
                        else if (locale == LocaleCollection.ru)
                            rank = RankCollections.getRankByScore(scores).getRank_ru();
                        else
                            throw new IllegalArgumentException("Error : shareOnOwnWallOrThrowException : There is no such locale : " + locale.name());

                        // locale.name() passes the enum constant's name, such as en or ru, as the
                        // language string.
                        return SocialGrabber.shareOnOwnWall(network, eventCode, locale.name(), socialAccessToken, rank, scores, token);
                    }
                }, BigBird.socialNetworkExecutionContext()
        );
    }

    /**
     * Update access token for social network
     *
     * @param socialAccessToken               - social user access token
     * @param numberOfSecondsUntilTokenExpire - seconds until the token expires
     * @param refreshDateAsString             - refresh date as string
     * @param socialNetwork                   - SocialNetworks
     * @param token                           - token
     * @return Future<Void>
     */
    public static Future<Void> updateAccessTokenForSocialNetworkOrThrowEntityNotFound(
            final String socialAccessToken, final String numberOfSecondsUntilTokenExpire, final String refreshDateAsString,
            final SocialNetworks socialNetwork, final Token token) {

        // Loading the existing token entity first means a token record must already be linked for
        // this network, and the update then targets that entity's account id.
        return fillWithLevel1ANDSocialTokenEntityANDDnaAccountByTokenAndSocialNetworkOrThrowEntityNotFound(socialNetwork, token).
                flatMap(new Mapper<AccountContainer, Future<Void>>() {
                    @Override
                    public Future<Void> apply(final AccountContainer accountContainer) {
                        return Futures.future(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                logger.info("updateAccessTokenForSocialNetworkOrThrowEntityNotFound : network : " + socialNetwork.name());

                                LocalDateTime timeWhenTokenWillBeExpired = null;
                                // Null or the exact string 0 leaves the expiry null. Any other
                                // value is parsed as seconds and added to the current local time;
                                // for example, 3600 gives one hour from now. Only the literal 0 is
                                // special: 00 parses to zero and yields the current time. A
                                // non-numeric value makes parseInt throw NumberFormatException,
                                // which fails the future before any update.
                                if (numberOfSecondsUntilTokenExpire != null && !numberOfSecondsUntilTokenExpire.equals("0"))
                                    timeWhenTokenWillBeExpired = LocalDateTime.now().plusSeconds(Integer.parseInt(numberOfSecondsUntilTokenExpire));

                                LocalDateTime refreshDateTime = null;
                                // A refresh date that cannot be parsed is logged and left null,
                                // and the token update still goes ahead. Joda's parse expects an
                                // ISO-style local date-time.
                                if (refreshDateAsString != null && !refreshDateAsString.isEmpty()) {
                                    try {
                                        refreshDateTime = LocalDateTime.parse(refreshDateAsString);
                                    } catch (Exception ex) {
                                        logger.error("updateAccessTokenForSocialNetworkOrThrowEntityNotFound : Error when parse refresh date : " + refreshDateAsString, ex);
                                    }
                                }

                                // The first stage has already failed for any network other than
                                // these two, so the final else here is reached only if that stage
                                // changes.
                                if (socialNetwork == SocialNetworks.Facebook) {
                                    FacebookTokenEntity facebookTokenEntity = accountContainer.getFacebookTokenEntity();

                                    // Writes to the record found in the first stage, using that
                                    // entity's account id rather than an id taken from the token.
                                    FacebookTokenEntity.updateToken(facebookTokenEntity.getAccountId(), socialAccessToken, timeWhenTokenWillBeExpired, refreshDateTime, token);
                                } else if (socialNetwork == SocialNetworks.Vkontakte) {
                                    VkontakteTokenEntity vkontakteTokenEntity = accountContainer.getVkontakteTokenEntity();

                                    // Same update for Vkontakte, with the expiry and refresh
                                    // values computed above, either of which may be null.
                                    VkontakteTokenEntity.updateToken(vkontakteTokenEntity.getAccountId(), socialAccessToken, timeWhenTokenWillBeExpired, refreshDateTime, token);
                                } else
                                    throw new IllegalArgumentException("Error : updateAccessTokenForSocialNetworkOrThrowEntityNotFound : There is no such network : " + socialNetwork.name());

                                return null;
                            }
                        }, BigBird.awsExecutionContext());
                    }
                }, BigBird.awsExecutionContext()
        );
    }

    /**
     * Disable social network for the account.
     *
     * @param network - SocialNetworks
     * @param token   - token for authentification
     * @return Future<DnaUserProfileEntity>
     */
    public static Future<DnaUserProfileEntity> deleteNetworkOrThrowEntityNotFound(final SocialNetworks network, final Token token) {

        // Needs only the level-1 account. The network is disabled through DnaAccountService, and
        // the profile it returns becomes the value of the future.
        return fillWithLevel1AccountByTokenOrThrowEntityNotFound(token).flatMap(new Mapper<AccountContainer, Future<DnaUserProfileEntity>>() {
                    @Override
                    public Future<DnaUserProfileEntity> apply(final AccountContainer accountContainerWithLevel1) {
                        return Futures.future(new Callable<DnaUserProfileEntity>() {
                            @Override
                            public DnaUserProfileEntity call() throws Exception {

                                // A level-1 record that is not linked to a DNA account fails here
                                // with EntityNotFoundException, before disableNetwork is called.
                                if (accountContainerWithLevel1.getLevel1AccountEntity().getDnaAccountId() == null)
                                    throw new EntityNotFoundException("Error : deleteNetworkOrThrowEntityNotFound : There is no dnaAccountId", token.getAccountId());

                                return DnaAccountService.disableNetwork(accountContainerWithLevel1.getLevel1AccountEntity().getDnaAccountId(), network, token);
                            }
                        }, BigBird.awsExecutionContext());
                    }
                }, BigBird.awsExecutionContext()
        );
    }

    /**
     * Logout, remove Level1AccountEntity and detach it
     * from DnaUserProfileEntity.
     *
     * @param token - token for authentification
     * @return Future<Void>
     */
    public static Future<Void> logoutOrThrowEntityNotFound(final Token token) {

        // The profile is loaded too, so logout fails with EntityNotFoundException when the level-1
        // account has no existing profile.
        return fillWithLevel1ANDDnaAccountByTokenOrThrowEntityNotFound(token).
                flatMap(new Mapper<AccountContainer, Future<Void>>() {
                    @Override
                    public Future<Void> apply(final AccountContainer accountContainer) {
                        return Futures.future(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                logger.info("logoutOrThrowEntityNotFound : start");

                                Level1AccountEntity level1AccountEntity = accountContainer.getLevel1AccountEntity();

                                DnaUserProfileEntity dnaUserProfileEntity = accountContainer.getDnaUserProfileEntity();

                                logger.info("logoutOrThrowEntityNotFound : delete level1account");
                                // The level-1 record is deleted first and detached from the
                                // profile second. If the delete throws, the detach is not
                                // attempted and the future fails.
                                Level1AccountEntity.deleteItems(Lists.newArrayList(level1AccountEntity), token);

                                logger.info("logoutOrThrowEntityNotFound : logout from DnaUserProfile");
                                // Detaching uses the profile's account id and the level-1 record's
                                // own id, both read from the container before the delete.
                                DnaUserProfileEntity.dettachLevel1Account(dnaUserProfileEntity.getAccountId(), level1AccountEntity.getLevel1accountId(), token);

                                return null;
                            }
                        }, BigBird.awsExecutionContext());
                    }
                }, BigBird.awsExecutionContext()
        );
    }

    /**
     * Immutable holder for the entities a chain has loaded so far. Each with method returns a new
     * container that copies the other three references, so a container can be handed between
     * futures without later stages changing it. Fields not yet loaded are null, and which ones are
     * set depends on the method that built the chain.
     */
    public static class AccountContainer {

        /**
         * These fields are package-private final, so code in the services package can read them
         * directly as well as through the getters.
         */
        final Level1AccountEntity level1AccountEntity;
        final DnaUserProfileEntity dnaUserProfileEntity;
        final FacebookTokenEntity facebookTokenEntity;
        final VkontakteTokenEntity vkontakteTokenEntity;

        /**
         * Private, so instances come only from defaultAccountContainer() and the with methods.
         */
        private AccountContainer(Level1AccountEntity level1AccountEntity,
                                 DnaUserProfileEntity dnaUserProfileEntity,
                                 FacebookTokenEntity facebookTokenEntity,
                                 VkontakteTokenEntity vkontakteTokenEntity) {

            this.level1AccountEntity = level1AccountEntity;
            this.dnaUserProfileEntity = dnaUserProfileEntity;
            this.facebookTokenEntity = facebookTokenEntity;
            this.vkontakteTokenEntity = vkontakteTokenEntity;
        }

        public DnaUserProfileEntity getDnaUserProfileEntity() {
            return dnaUserProfileEntity;
        }

        public FacebookTokenEntity getFacebookTokenEntity() {
            return facebookTokenEntity;
        }

        public VkontakteTokenEntity getVkontakteTokenEntity() {
            return vkontakteTokenEntity;
        }

        public Level1AccountEntity getLevel1AccountEntity() {
            return level1AccountEntity;
        }

        /**
         * Starting point for every chain, with all four fields null.
         */
        public static AccountContainer defaultAccountContainer() {
            return new AccountContainer(null, null, null, null);
        }

        /**
         * Replaces only the level-1 entity; the chains above call this once, on the default
         * container.
         */
        public AccountContainer withlevel1AccountEntity(Level1AccountEntity level1AccountEntity) {
            return new AccountContainer(level1AccountEntity, this.dnaUserProfileEntity, this.facebookTokenEntity, this.vkontakteTokenEntity);
        }

        public AccountContainer withDnaUserProfileEntity(DnaUserProfileEntity dnaUserProfileEntity) {
            return new AccountContainer(this.level1AccountEntity, dnaUserProfileEntity, this.facebookTokenEntity, this.vkontakteTokenEntity);
        }

        /**
         * Set only by the Facebook branch of the social token lookup.
         */
        public AccountContainer withFacebookTokenEntity(FacebookTokenEntity facebookTokenEntity) {
            return new AccountContainer(this.level1AccountEntity, this.dnaUserProfileEntity, facebookTokenEntity, this.vkontakteTokenEntity);
        }

        /**
         * Set only by the Vkontakte branch of the social token lookup.
         */
        public AccountContainer withVkontakteTokenEntity(VkontakteTokenEntity vkontakteTokenEntity) {
            return new AccountContainer(this.level1AccountEntity, this.dnaUserProfileEntity, this.facebookTokenEntity, vkontakteTokenEntity);
        }
    }
}
