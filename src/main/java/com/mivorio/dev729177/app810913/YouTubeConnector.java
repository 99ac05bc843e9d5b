/*
 * Pulls video listings from the YouTube Data API through the google-api-client YouTube service and
 * inserts each returned video as a row in YouTubeContract.Videos through a ContentResolver.
 * searchVideos runs a keyword search, fetchPlaylistItems pages through a playlist, and
 * fetchUploadsPlaylist looks up a channel's uploads playlist and hands it to fetchPlaylistItems.
 * Request parameters come from the query of the Uri each method receives. Two private
 * SharedPreferences files, keyed by channel id, keep an item limit and the next page token between
 * calls, so a scan resumes where the last call stopped and raises the limit over time. Failures
 * are caught and recorded through setError, and each method reports success as a boolean.
 */
package com.mivorio.dev729177.app810913;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.PageInfo;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;

import java.util.Collections;
import java.util.List;

/**
 * Handles communication with Google YouTube Data API v3
 */
public final class YouTubeConnector {
    /**
     * Needed by setError for resources and by every SharedPreferences read and write; it is
     * assigned first in the constructor so that setError can already run there.
     */
    private Context context;
    /**
     * Last positive code passed to setError; it stays 0 until a failure is recorded.
     */
    private int errorCode = 0;
    private long pendingChannelId = -1;
    /**
     * Empty until setError stores the localized failure text, with the code in parentheses when
     * the code is positive.
     */
    String statusMessage = "";

    /**
     * Built once in the constructor and shared by all three fetch methods; if it is null, their
     * first call on it throws and is reported as error 99.
     */
    YouTube youTube;
    /**
     * Item limit used when a channel has no value stored in the maxItems preferences file.
     */
    private static int defaultMaxItems = 50;

    public YouTubeConnector(Context context_) {
        context = context_;
        statusMessage = "";
        errorCode = 0;
        // The API root is the library's own unless the youtube.rootUrl setting names another.
        YouTube.Builder builder =
            new YouTube.Builder(
                    new NetHttpTransport(), 
                    new GsonFactory(), 
                    // No-op request initializer.
                    new HttpRequestInitializer() {
                        // Adds nothing to requests; the API key is attached to each request
                        // through setKey instead.
                        @Override
                        public final void initialize(HttpRequest request) {}
                    })
                    .setApplicationName("com.mivorio.dev729177.app810913")
                    .setRootUrl(System.getProperty("youtube.rootUrl", YouTube.DEFAULT_ROOT_URL));

        youTube = builder.build();
        // A null service is recorded as error 50; context is already set by this point, which
        // setError needs.
        if (youTube == null) {
            setError(50);
        }
    }
    
    /**
     * Looks up the channel's item limit in a private preferences file keyed by the decimal channel
     * id, for example "42" for channel 42, and falls back to 50. String.valueOf never yields null
     * or an empty string, so only a null context skips the lookup.
     */
    static int getMaxItems(Context context, long channelId) {
        int ret = defaultMaxItems;
        String channelIdString = String.valueOf(channelId);
        if ((context != null) && (channelIdString != null) && (channelIdString.length() > 0)) {
            SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev729177.app810913.YouTubeConnector.maxItems",
                Context.MODE_PRIVATE);
            if (sp != null) {
                ret = sp.getInt(channelIdString, defaultMaxItems);
            }
        }
        return ret;
    }

    /**
     * Picks the page size for the next request. A null token (first page) or an empty one (restart
     * after the end) asks for 50. Otherwise a non-scan run asks for whatever remains, up to 50:
     * with maxItems 120 and 100 fetched it asks for 20, and it asks for 10 once nothing remains. A
     * scan with a stored token always asks for 10.
     */
    private static long computeMaxResults(boolean scan, String nextPageToken, int fetched, int maxItems) {
        long maxResults = 50;
        final long quotaSafeResults = 10;
        if (nextPageToken != null) {
            if (nextPageToken.isEmpty()) {
                return maxResults;
            }
            else if (!scan) {
                if ((maxItems - fetched) >= maxResults){
                    return maxResults;
                } else if (maxItems > fetched) {
                    return maxItems - fetched;
                } else {
                    return quotaSafeResults;
                }
            } else {
                return quotaSafeResults;
            }
        }
        return maxResults;
    }

    /**
     * Prefers maxres, then high, then default, and checks no other sizes; it returns null when
     * none of these is present or the details are null.
     */
    private static String getBestThumbnailUrl(ThumbnailDetails thumbnailDetails) {
        if (thumbnailDetails != null) {
            Thumbnail thumbnail = thumbnailDetails.getMaxres();
            if (thumbnail == null) {
                thumbnail = thumbnailDetails.getHigh();
            }
            if (thumbnail == null) {
                thumbnail = thumbnailDetails.getDefault();
            }
            if (thumbnail != null) {
                return thumbnail.getUrl();
            }
        }
        return null;
    }

    /**
     * Only the scan paths call this, and only a positive returned count changes the stored limit.
     * The limit grows by one page but is capped just past the reported total: with maxItems 100,
     * 50 per page and 73 total, 150 becomes (73 / 50) * 50 + 50 = 100. The cap can also lower a
     * limit that has grown past the total.
     */
    private void saveAdjustedMaxItems(int returned, int maxItems, int resultsPerPage, int totalResults, long channelId) {
        if (returned > 0) {
            int previousMaxItems = maxItems;
            // Grow the limit by one page; past the reported total, use the page after the one holding the total.
            int newMaxItems = previousMaxItems + resultsPerPage;
            if ((newMaxItems > totalResults) && ((totalResults > 0) && (resultsPerPage > 0))) {
                newMaxItems = (totalResults / resultsPerPage) * resultsPerPage + resultsPerPage;
            }
            saveMaxItems(context, channelId, newMaxItems);
        }
    }

    /**
     * Adds one row per call without checking for an existing video id; null strings are stored as
     * empty strings so that every column gets a value.
     */
    private static void insertVideo(
        ContentResolver cr, long channelId, String videoId, String title, String description, String pubDate, String thumb) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        if (videoId != null) {
            values.put("video_id", videoId);
        } else {
            values.put("video_id", "");
        }
        if (title != null) {
            values.put("title", title);
        } else {
            values.put("title", "");
        }
        if (description != null) {
            values.put("description", description);
        } else {
            values.put("description", "");
        }
        if (pubDate != null) {
            values.put("pubdate", pubDate);
        } else {
            values.put("pubdate", "");
        }
        if (thumb != null) {
            values.put("thumb", thumb);
        } else {
            values.put("thumb", "");
        }
        cr.insert(YouTubeContract.Videos.CONTENT_URI, values);
    }

    /**
     * Writes the limit that getMaxItems reads, under the same file name and key; apply commits in
     * the background, but later reads in this process see the new value at once.
     */
    static void saveMaxItems(Context context, long channelId, int maxItems) {
        String channelIdString = String.valueOf(channelId);
        if ((context != null) && (channelIdString != null) && (channelIdString.length() > 0)) {
            SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev729177.app810913.YouTubeConnector.maxItems",
                Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt(channelIdString, maxItems);
                    spe.apply();
                }
            }
        }
    }
    
    /**
     * A null token removes the key, which is how a finished listing is recorded, so the next scan
     * sends no request.
     */
    private static void saveNextPageToken(Context context, long channelId, String nextPageToken) {
        String channelIdString = String.valueOf(channelId);
        if ((context != null) && (channelIdString != null) && (channelIdString.length() > 0)) {
            SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev729177.app810913.YouTubeConnector.nextPageTokens",
                Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putString(channelIdString, nextPageToken);
                    spe.apply();
                }
            }
        }
    }
    
    /**
     * Turns an API error response into an error code and a status message.
     */
    private void handleApiException(GoogleJsonResponseException e) {
        // Failure reasons mapped to error codes:
        // keyInvalid                  53
        // playlistNotFound            54
        // playlistItemsNotAccessible  57
        // quotaExceeded               58
        // accessNotConfigured         59
        // anything else               99
        int errorCode = 0;
        // An error page without the API's JSON, such as a gateway's, has no details.
        List<GoogleJsonError.ErrorInfo> errors = e.getDetails() != null && e.getDetails().getErrors() != null
                ? e.getDetails().getErrors() : Collections.<GoogleJsonError.ErrorInfo>emptyList();
        // Reasons are checked in list order, and the first recognized one decides the code.
        for (GoogleJsonError.ErrorInfo error : errors) {
            final String errorReason = error.getReason();
            if ("keyInvalid".equals(errorReason)) {
                errorCode = 53;
                break;
            } else if ("playlistNotFound".equals(errorReason)) {
                errorCode = 54;
                break;
            } else if ("playlistItemsNotAccessible".equals(errorReason)) {
                errorCode = 57;
                break;
            } else if ("quotaExceeded".equals(errorReason)) {
                errorCode = 58;
                break;
            } else if ("accessNotConfigured".equals(errorReason)) {
                errorCode = 59;
                break;
            }
        }
        // Also reached when the response carried no error details at all.
        if (errorCode == 0) {
            errorCode = 99;
        }
        setError(errorCode);
    }

    /**
     * Returns null when no token is stored or context is null; in scan mode, null means there is
     * nothing left to fetch.
     */
    private static String loadNextPageToken(Context context, long channelId) {
        String ret = null;
        String channelIdString = String.valueOf(channelId);
        if ((context != null) && (channelIdString != null) && (channelIdString.length() > 0)) {
            SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev729177.app810913.YouTubeConnector.nextPageTokens",
                Context.MODE_PRIVATE);
            if (sp != null) {
                ret = sp.getString(channelIdString, ret);
            }
        }
        return ret;
    }

    /**
     * Rebuilds the message from the base string each time, so codes from earlier calls do not
     * accumulate. A code of 0 or less sets the message without a code and leaves errorCode as it
     * was. Needs a non-null context.
     */
    final void setError(int what) {
        statusMessage = context.getResources().getString(R.string.youtube_data_error);
        if (what > 0) {
            statusMessage = statusMessage + " (" + what + ")";
            errorCode = what;
        }
    }
    
    // Returns true if results were received or there was nothing left to scan.
    final boolean searchVideos(Uri uri, long channelId, ContentResolver cr, boolean scan) {
        // A null uri returns false without recording an error.
        if (uri != null) {
            String parts = uri.getQueryParameter("part");
            if ((parts == null) || (parts.equals(""))) {
                parts = "snippet";
            }

            String fields = uri.getQueryParameter("fields");
            if ((fields == null) || (fields.equals(""))) {
                // Requests only what insertVideo uses, plus nextPageToken and pageInfo. A custom
                // fields value without nextPageToken stops paging after one page, and one without
                // pageInfo leaves the stored limit unchanged.
                fields = "items(id/videoId,snippet/publishedAt,snippet/title,snippet/description,snippet/thumbnails),nextPageToken,pageInfo";
            }

            String queryString = uri.getQueryParameter("q");
            // A query and an API key are both required; if either is missing, the result is error
            // 52.
            if ((queryString == null) || (queryString.equals(""))) {
                setError(52);
                return false;
            }

            String apiKey = uri.getQueryParameter("key");
            if ((apiKey == null) || (apiKey.equals(""))) {
                setError(52);
                return false;
            }

            // Read once per call; a scan may raise the limit for the next call but not for this
            // one.
            int maxItems = getMaxItems(context, channelId);

            try {
                // Define video search.
                YouTube.Search.List videoSearchList =
                    youTube.search().list(parts);
                videoSearchList.setKey(apiKey);
                videoSearchList.setQ(queryString);
                // Restricts results to videos, whose ids are read from id.videoId below.
                videoSearchList.setType("video");
                videoSearchList.setFields(fields);

                // Get video search results.
                boolean gotItem = false;
                String nextPageToken = null;
                // Only a scan resumes from the stored token; a full run starts from the first page
                // with a null token.
                if (scan) {
                    nextPageToken = loadNextPageToken(context, channelId);
                }
                boolean hasNextPage = (nextPageToken != null);
                // A scan with no stored token has nothing left to fetch and returns true without
                // sending a request.
                if ((scan == false) || hasNextPage) {
                    int resultsFetched = 0;
                    int totalResults = 0;
                    int resultsPerPage = 0;
                    // A scan makes one request per call, because the loop condition stops while
                    // scan is true. A full run keeps paging while a token comes back and fewer
                    // than maxItems items have arrived; for example, maxItems 120 gives pages of
                    // 50, 50 and then 20.
                    do {
                        videoSearchList.setPageToken(nextPageToken);
                        videoSearchList.setMaxResults(computeMaxResults(scan, nextPageToken, resultsFetched, maxItems));
                        SearchListResponse response = videoSearchList.execute();
                        if (response != null) {
                            List<SearchResult> items = response.getItems();
                            int resultsRetrieved = 0;
                            if ((items != null) && (!items.isEmpty())) {
                                for (SearchResult item : items) {
                                    insertVideo(cr, channelId, item.getId().getVideoId(), item.getSnippet().getTitle(),
                                        item.getSnippet().getDescription(), item.getSnippet().getPublishedAt().toStringRfc3339(),
                                        getBestThumbnailUrl(item.getSnippet().getThumbnails()));
                                    gotItem = true;
                                }
                                // resultsFetched totals the whole call and is compared with
                                // maxItems; resultsRetrieved counts only this page and feeds the
                                // end-of-list test.
                                resultsFetched += items.size();
                                resultsRetrieved = items.size();
                            } else {
                                // Not really an error condition when scrolling over pages.
                                gotItem = true;
                            }
                            PageInfo pageInfo = response.getPageInfo();
                            if (pageInfo != null) {
                                totalResults = pageInfo.getTotalResults();
                                resultsPerPage = pageInfo.getResultsPerPage();
                                // Clamp to the reported total.
                                if ((resultsFetched > totalResults) && (totalResults > 0)) {
                                    resultsFetched = totalResults;
                                }
                            }
                            nextPageToken = response.getNextPageToken();
                            // A resumed page with no items and no further token marks the end;
                            // clearing scan also lets the loop condition allow another pass.
                            if (scan && hasNextPage && (resultsRetrieved == 0) && (nextPageToken == null)) {
                                // Reached the end: start over from the first page without scanning.
                                nextPageToken = "";
                                scan = false;
                            }
                        }
                        // Continue to handle next page of results for channel.
                    } while ((nextPageToken != null) && (resultsFetched < maxItems) && !scan);

                    // scan is still true only when no restart happened, so the limit grows after a
                    // resumed page but not after a wrap to the first page.
                    if (scan) {
                        saveAdjustedMaxItems(resultsFetched, maxItems, resultsPerPage, totalResults, channelId);
                    }

                    // Saved on every path that reaches here, so a full run also sets where the
                    // next scan resumes; a null token clears the stored one.
                    saveNextPageToken(context, channelId, nextPageToken);

                    // False only when every response was null; an empty page still counts as
                    // success.
                    return gotItem;
                }
                return true;
            } catch (GoogleJsonResponseException e) {
                // API error responses are mapped by reason, any other throwable is recorded as
                // error 99, and both cases end in false.
                handleApiException(e);
            }
            catch (Throwable t) {
                setError(99);
            }
        }
        return false;
    }

    /**
     * Pages through one playlist with the same paging, token and limit handling as searchVideos,
     * storing its state under the same channel id keys; playlistId and key are required.
     */
    final boolean fetchPlaylistItems(Uri uri, long channelId, ContentResolver cr, boolean scan) {
        if (uri != null) {
            String parts = uri.getQueryParameter("part");
            if ((parts == null) || (parts.equals(""))) {
                parts = "snippet";
            }

            String fields = uri.getQueryParameter("fields");
            if ((fields == null) || (fields.equals(""))) {
                // Playlist items carry the video id under snippet/resourceId, so the default
                // fields and the insert below read it from there.
                fields = "items(snippet/resourceId/videoId,snippet/publishedAt,snippet/title,snippet/description,snippet/thumbnails),nextPageToken,pageInfo";
            }

            String playlistId = uri.getQueryParameter("playlistId");
            if ((playlistId == null) || (playlistId.equals(""))) {
                setError(52);
                return false;
            }

            String apiKey = uri.getQueryParameter("key");
            if ((apiKey == null) || (apiKey.equals(""))) {
                setError(52);
                return false;
            }

            int maxItems = getMaxItems(context, channelId);

            try {
                // Define playlist items request.
                YouTube.PlaylistItems.List playlistList =
                    youTube.playlistItems().list(parts);
                playlistList.setPlaylistId(playlistId);
                playlistList.setKey(apiKey);
                playlistList.setFields(fields);

                // Get playlist items results.
                boolean gotItem = false;
                String nextPageToken = null;
                if (scan) {
                    // Reads the same per-channel token that searchVideos writes; the preferences
                    // file does not record which request type produced it.
                    nextPageToken = loadNextPageToken(context, channelId);
                }
                boolean hasNextPage = (nextPageToken != null);
                // As in the search path, a scan with no stored token returns true without sending
                // a request.
                if ((scan == false) || hasNextPage) {
                    int resultsFetched = 0;
                    int totalResults = 0;
                    int resultsPerPage = 0;
                    do {
                        playlistList.setPageToken(nextPageToken);
                        playlistList.setMaxResults(computeMaxResults(scan, nextPageToken, resultsFetched, maxItems));
                        PlaylistItemListResponse response = playlistList.execute();
                        if (response != null) {
                            List<PlaylistItem> items = response.getItems();
                            int resultsRetrieved = 0;
                            if ((items != null) && (!items.isEmpty())) {
                                for (PlaylistItem item : items) {
                                    insertVideo(cr, channelId, item.getSnippet().getResourceId().getVideoId(), item.getSnippet().getTitle(),
                                        item.getSnippet().getDescription(), item.getSnippet().getPublishedAt().toStringRfc3339(),
                                        getBestThumbnailUrl(item.getSnippet().getThumbnails()));
                                    gotItem = true;
                                }
                                resultsFetched += items.size();
                                resultsRetrieved = items.size();
                            } else {
                                // Not really an error condition when scrolling over pages.
                                gotItem = true;
                            }
                            PageInfo pageInfo = response.getPageInfo();
                            if (pageInfo != null) {
                                totalResults = pageInfo.getTotalResults();
                                resultsPerPage = pageInfo.getResultsPerPage();
                                // Clamp to the reported total.
                                if ((resultsFetched > totalResults) && (totalResults > 0)) {
                                    resultsFetched = totalResults;
                                }
                            }
                            nextPageToken = response.getNextPageToken();
                            // Same end-of-list test as the search path: restart from the first
                            // page and leave scan mode.
                            if (scan && hasNextPage && (resultsRetrieved == 0) && (nextPageToken == null)) {
                                // Reached the end: start over from the first page without scanning.
                                nextPageToken = "";
                                scan = false;
                            }
                        }
                        // Continue to handle next page of results for channel.
                    } while ((nextPageToken != null) && (resultsFetched < maxItems) && !scan);

                    if (scan) {
                        saveAdjustedMaxItems(resultsFetched, maxItems, resultsPerPage, totalResults, channelId);
                    }

                    // A null token from the last page clears the stored one, so later scans send
                    // no request until a full run stores a new token.
                    saveNextPageToken(context, channelId, nextPageToken);

                    return gotItem;
                }
                return true;
            } catch (GoogleJsonResponseException e) {
                handleApiException(e);
            }
            catch (Throwable t) {
                setError(99);
            }
        }
        return false;
    }

    // Looks up the channel's uploads playlist and fetches its items.
    final boolean fetchUploadsPlaylist(Uri uri, long channelId, ContentResolver cr, boolean scan) {
        // A null uri returns false with no error recorded; otherwise, by default, the channels
        // request fetches only the uploads playlist id.
        if (uri != null) {
            String parts = uri.getQueryParameter("part");
            if ((parts == null) || (parts.equals(""))) {
                parts = "contentDetails";
            }

            String fields = uri.getQueryParameter("fields");
            if ((fields == null) || (fields.equals(""))) {
                fields = "items/contentDetails/relatedPlaylists/uploads";
            }

            String forUsername = uri.getQueryParameter("forUsername");
            String id = uri.getQueryParameter("id");
            // At least one of forUsername and id is required, otherwise the result is error 52;
            // when both are given, both are set on the request.
            if (((forUsername == null) || (forUsername.equals(""))) &&
                ((id == null) || (id.equals("")))) {
                setError(52);
                return false;
            }

            String apiKey = uri.getQueryParameter("key");
            if ((apiKey == null) || (apiKey.equals(""))) {
                setError(52);
                return false;
            }

            try {
                // Define the channels request.
                YouTube.Channels.List channelsList = youTube.channels().list(parts);
                if ((forUsername != null) && (!forUsername.equals(""))) {
                    channelsList.setForUsername(forUsername);
                }
                if ((id != null) && (!id.equals(""))) {
                    channelsList.setId(id);
                }
                channelsList.setKey(apiKey);
                channelsList.setFields(fields);

                // Get channels answer.
                ChannelListResponse response = channelsList.execute();

                // Get uploads playlist id.
                if (response != null) {
                    List<Channel> items = response.getItems();
                    if ((items != null) && (!items.isEmpty())) {
                        // Only the first channel returned is used.
                        final String uploadsPlaylistId = items.get(0).getContentDetails().getRelatedPlaylists().getUploads();
                        if ((uploadsPlaylistId != null) && (!uploadsPlaylistId.equals(""))) {
                            // The new uri carries only playlistId and key, so part and fields from
                            // this uri are not passed on, and fetchPlaylistItems uses its own
                            // defaults.
                            String playlistItemsUri = "https://www.googleapis.com/youtube/v3/playlistItems?" +
                                "&playlistId=" + uploadsPlaylistId;
                            playlistItemsUri = playlistItemsUri + "&key=" + apiKey;
                            Uri playlistItems = Uri.parse(playlistItemsUri);
                            if (playlistItems != null) {
                                // Returns the playlist fetch result as it is; that call records
                                // its own errors, and its paging state is stored under this same
                                // channel id.
                                return fetchPlaylistItems(playlistItems, channelId, cr, scan);
                            }
                        } else {
                            // A channel without an uploads playlist id is recorded as error 56.
                            setError(56);
                            return false;
                        }
                    } else {
                        // No matching channel is recorded as error 55.
                        setError(55);
                        return false;
                    }
                }
            } catch (GoogleJsonResponseException e) {
                handleApiException(e);
            }
            catch (Throwable t) {
                setError(99);
            }
        }
        return false;
    }
}
