/*
 * Maps server account JSON onto local Account rows in three passes. upsertFromJson writes the
 * scalar fields. linkRelations rewires the subscription, edition, extras and playbacks by loading
 * related rows through session DAOs. markSynced sets the row's sync status to 0. Each pass looks
 * the row up by its API id, which upsertFromJson also stores as the local key. linkRelations and
 * markSynced change nothing and return null unless that row is already stored.
 */
package app.sync;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.AccountDao;
import com.lansano.kos.dao.AccountExtraBinding;
import com.lansano.kos.dao.AccountExtraBindingDao;
import com.lansano.kos.dao.DaoSession;
import com.lansano.kos.dao.Edition;
import com.lansano.kos.dao.EditionDao;
import com.lansano.kos.dao.Extra;
import com.lansano.kos.dao.ExtraDao;
import com.lansano.kos.dao.Playback;
import com.lansano.kos.dao.PlaybackDao;
import com.lansano.kos.dao.Subscription;
import com.lansano.kos.dao.SubscriptionDao;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountSyncTask extends EntitySyncTask<Account, AccountDao, Integer>  {

  /**
   * Sets status 0 on the stored row and saves it; an id with no local row returns null and writes
   * nothing.
   */
  @Override
  public Account markSynced(JSONObject json) throws JSONException {
    int accountId = json.getInt("id");
    Account account = findById(accountId);
    if (account != null) {
      account.setSyncStatus(0);
      account.update();
    }
    return account;
  }

  /**
   * Only relations whose key appears in links are replaced; absent keys leave that relation as it
   * is.
   */
  @Override
  public Account linkRelations(JSONObject json) throws JSONException {
    int accountId = json.getInt("id");
    Account account = findById(accountId);
    if (account == null) {
      return account;
    }
    if (json.has("links")) {
      JSONObject links = json.getJSONObject("links");
      {
        SubscriptionDao subscriptionDao = session.getSubscriptionDao();
        ExtraDao extraDao = session.getExtraDao();
        EditionDao editionDao = session.getEditionDao();
        PlaybackDao playbackDao = session.getPlaybackDao();
        AccountExtraBindingDao extraBindingDao = session.getAccountExtraBindingDao();

        // Subscription is one-to-one, so both sides are kept consistent: a JSON null, or an id
        // with no local row, clears the link and detaches and saves the old subscription.
        if (links.has("subscription")) {
          Subscription oldSubscription = account.getSubscription();

          if (links.isNull("subscription")) {
            if (oldSubscription != null) {
              oldSubscription.setAccount(null);
              oldSubscription.update();
            }
            account.setSubscription(null);
          }
          else {
            Subscription subscription = subscriptionDao.load(links.getLong("subscription"));
            if (subscription == null) {
              account.setSubscription(null);
              if (oldSubscription != null) {
                oldSubscription.setAccount(null);
                oldSubscription.update();
              }
            }
            else {
              // The old subscription and the new one's old account are detached first, so
              // neither keeps pointing at a row that now links elsewhere.
              if (oldSubscription != null) {
                oldSubscription.setAccount(null);
                oldSubscription.update();
              }
              // Example: if subscription 7 belonged to account 2 and now moves to account 5,
              // account 2 loses its link and is saved before 7 is attached to 5.
              Account oldAccount = subscription.getAccount();
              if (oldAccount != null) {
                oldAccount.setSubscription(null);
                oldAccount.update();
              }
              account.setSubscription(subscription);
              subscription.setAccount(account);
              subscription.update();
            }
          }
        }

        if (links.has("edition")) {
          Edition oldEdition = account.getEdition();
          if (oldEdition != null) {
            // Only the edition's cached account list changes here; the account's own edition key
            // is written by the account.update() call after all relations.
            oldEdition.getAccounts().remove(account);
          }
          // A JSON null and an unknown edition id both leave the account with no edition.
          if (!links.isNull("edition")) {
            Edition edition = editionDao.load(links.getLong("edition"));
            if (edition != null) {
              account.setEdition(edition);
              edition.getAccounts().add(account);
            }
            else {
              account.setEdition(null);
            }
          }
          else {
            account.setEdition(null);
          }
        }

        if (links.has("extras")) {
          JSONArray extrasJson = links.getJSONArray("extras");
          List<AccountExtraBinding> extraBindings = account.getAccountExtraBindings();
          // Every existing binding row is deleted and its extra's cached binding list is reset so
          // that list reloads on next access; the set is then rebuilt from the JSON.
          for (AccountExtraBinding binding : extraBindings) {
            binding.getExtra().resetAccountExtraBindings();
            binding.delete();
          }
          extraBindings.clear();
          // Ids with no local Extra are skipped; an id repeated in the array yields one binding
          // per occurrence.
          for (int i = 0; i < extrasJson.length(); i++) {
            Extra extra = extraDao.load(extrasJson.getLong(i));
            if (extra != null) {
              AccountExtraBinding binding = new AccountExtraBinding();
              binding.setAccount(account);
              binding.setExtra(extra);
              extraBindingDao.insert(binding);
              extraBindings.add(binding);
            }
          }
        }

        if (links.has("playbacks")) {
          JSONArray playbacksJson = links.getJSONArray("playbacks");
          List<Playback> playbacks = account.getPlaybacks();
          // Current playbacks are detached and saved before the listed ones are attached, so a
          // playback missing from the array ends with no account.
          for (Playback playback : playbacks) {
            playback.setAccount(null);
            playback.update();
          }
          playbacks.clear();
          for (int i = 0; i < playbacksJson.length(); i++) {
            // Playback ids arrive as strings and go through Playback.getLongId before loading;
            // unknown ids are skipped.
            Playback playback = playbackDao.load(Playback.getLongId(playbacksJson.getString(i)));
            if (playback != null) {
              playback.setAccount(account);
              playback.update();
              playbacks.add(playback);
            }
          }


        }
      }
      // Saves the subscription and edition changes made on the account itself.
      account.update();
    }
    return account;
  }

  /**
   * A new account starts with status 4 while an existing one keeps its status; every field below
   * is overwritten and the row saved with insertOrReplace. A missing required key throws
   * JSONException, and an unparsable modifiedDate is stored as null.
   */
  @Override
  public Account upsertFromJson(JSONObject json) throws JSONException {
    int accountId = json.getInt("id");
    Account account = findById(accountId);
    if (account == null) {
      account = new Account();
      account.setSyncStatus(4);
    }
    // The API id doubles as the local key, which is what lets findById load a row by API id.
    account.setId(json.getLong("id"));
    account.setApiId(json.getInt("id"));
    account.setAvatarURI(json.getString("avatarURI"));
    account.setFirstName(json.getString("firstName"));
    account.setLastName(json.getString("lastName"));
    account.setEmail(json.getString("email"));
    // suffix is the only nullable field here; a JSON null stores null.
    account.setSuffix(json.isNull("suffix") ? null : json.getString("suffix"));
    account.setModifiedDate(parseDate(json.getString("modifiedDate")));
    getDao().insertOrReplace(account);
    return account;
  }


  /**
   * A cache of this instance's session DAO, filled on the first getDao call.
   */
  public AccountDao accountDao;

  public AccountSyncTask(DaoSession session) {
    super(session);
  }

  @Override
  public String getTableName() {
    return "accounts";
  }

  @Override
  public Class getEntityClass() {
    return Account.class;
  }

  @Override
  public String getDateColumn() {
    return AccountDao.Properties.ModifiedDate.columnName;
  }

  @Override
  public String getStatusColumn() {
    return AccountDao.Properties.SyncStatus.columnName;
  }

  /**
   * Widens the Integer id to the DAO's long key; a null id fails on unboxing.
   */
  public Account findById(Integer id) {
    return getDao().load((long)id);
  }

  @Override
  public AccountDao getDao() {
    // Looked up from the session once and reused on later calls.
    if (accountDao == null) {accountDao = session.getAccountDao();}
    return accountDao;
  }
}
