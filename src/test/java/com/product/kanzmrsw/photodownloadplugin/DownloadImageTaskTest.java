/*
 * Calls DownloadImageTask.doInBackground directly on the test thread for many link forms, with
 * TestSites standing in for every site. Each test registers the pages and images a link should
 * lead to. It then checks the returned AsyncTaskResult and the exact, ordered list of URLs the
 * server was asked for, so both the chain of page fetches and the final image URL are pinned. A
 * separate test checks FlushedInputStream's skip fallback.
 */
package com.product.kanzmrsw.photodownloadplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadImageTaskTest {
	/**
	 * Created by startSites and stopped by stopSites around every test, so registered responses
	 * and the request log never carry over between tests.
	 */
	private TestSites sites;

	@Before
	public void startSites() throws Exception {
		sites = new TestSites();
	}

	@After
	public void stopSites() {
		sites.close();
	}

	/**
	 * Clears the request log under its lock so the list holds only this link's requests. No
	 * callback is given because the result is read from doInBackground's return value.
	 */
	private AsyncTaskResult<Bitmap> fetch(String link) {
		synchronized (sites.requested) {
			sites.requested.clear();
		}
		return new DownloadImageTask(RuntimeEnvironment.getApplication(), null).doInBackground(link);
	}

	/** Serves a 3x2 image at imageUrl and checks that the link ends in it; returns what was asked. */
	private List<String> assertImage(String link, String imageUrl) {
		sites.serve(imageUrl, 200, TestSites.png(3, 2));
		AsyncTaskResult<Bitmap> result = fetch(link);
		assertFalse(link, result.isError());
		assertEquals(link, 3, result.getContent().getWidth());
		assertEquals(link, 2, result.getContent().getHeight());
		// The last URL requested must be the image itself, so decoding some other 3x2 response
		// cannot pass.
		assertEquals(link, imageUrl, sites.requested.get(sites.requested.size() - 1));
		// Returns the shared live list itself, read after the task has finished, so callers can
		// compare the whole request sequence.
		return sites.requested;
	}

	@Test
	public void linksFetchedWithoutAPage() {
		// Each row is a link and the image URL it maps to. The expected request list holds only
		// that image URL, which shows that no page is fetched first.
		String[][] rows = {
				{ "http://twitpic.com/a.jpg", "http://twitpic.com/a.jpg" },
				{ "http://ow.ly/i/abc", "http://static.ow.ly/photos/original/abc.jpg" },
				{ "http://pikubo.jp/photo/abc", "http://pikubo.jp/p/l/abc" },
				{ "http://www.takechon.net/images/abc.html", "http://www.takechon.net/diary/abc.jpg" },
				{ "http://twitrpix.com/abc", "http://img.twitrpix.com/abc" },
				{ "http://m.plixi.com/p/123", "http://api.plixi.com/api/tpapi.svc/imagefromurl?size=medium&url=http://m.plixi.com/p/123" },
		};
		for (String[] row : rows) {
			assertEquals(row[0], Arrays.asList(row[1]), assertImage(row[0], row[1]));
		}
	}

	/**
	 * Several rows check a derived URL rather than a copied one. A size suffix is replaced:
	 * abc_m.jpg becomes abc.jpg, 2_thumbnail.jpg becomes 2.jpg and 1_t.jpg becomes 1_f.jpg.
	 * Relative src values are joined to the link's host. The two-image row expects the img with
	 * height 800, not the one with 100. The XML row takes directoryId 12 and fileId 34 from the
	 * link's fragment and builds the URL from that entry's serverId 9 and key k34.
	 */
	@Test
	public void pagesScannedForTheImage() {
		// link, page fetched, its line, image URL
		String[][] rows = {
				{ "http://www.pixiv.net/member_illust.php?mode=medium&illust_id=1", "http://www.pixiv.net/member_illust.php?mode=big&illust_id=1",
						"<img alt=\"\" src=\"http://www.pixiv.net/img/1\">", "http://www.pixiv.net/img/1" },
				{ "http://i.mobypicture.com/abc", "http://www.mobypicture.com/abc/sizes/full",
						"<img id=\"photo\" class=\"imageLinkBorder\" src=\"http://www.mobypicture.com/img/abc\" />", "http://www.mobypicture.com/img/abc" },
				{ "http://twitgoo.com/show/abc", "http://twitgoo.com/photo_only/abc",
						"<link href=\"http://twitgoo.com/img/abc\" rel=\"image_src\" />", "http://twitgoo.com/img/abc" },
				{ "http://f.hatena.ne.jp/mobile/user/1", "http://f.hatena.ne.jp/user/1",
						"<img src=\"http://f.hatena.ne.jp/img/1\" alt=\"a\" title=\"t\" width=\"3\" height=\"2\" class=\"foto\" style=", "http://f.hatena.ne.jp/img/1" },
				{ "http://www.camelog.jp/photos/show/?id=1", "http://www.camelog.jp/api/photos/show?id=1",
						"{\"fullImageUrl\":\"http://www.camelog.jp/img/1\",\"imageId\":1}", "http://www.camelog.jp/img/1" },
				{ "http://post.ly/abc", "http://posterous.com/api/getpost?id=abc",
						"<img alt=\"a\" height=\"2\" src=\"http://posterous.com/img/abc\" width=\"3\" />", "http://posterous.com/img/abc" },
				{ "http://p.twipple.jp/abc", "http://p.twipple.jp/abc",
						"<img src=\"http://p.twipple.jp/data/abc_m.jpg\" id=\"post_image\" style=", "http://p.twipple.jp/data/abc.jpg" },
				{ "http://img.ly/abc", "http://img.ly/abc",
						"<img alt=\"a\" id=\"the-image\" src=\"system/abc\" />", "http://img.ly/system/abc" },
				{ "http://photomemo.jp/u/1", "http://photomemo.jp/u/1",
						"<img alt=\"a\" class=\"photo with_loading\" height=\"2\" src=\"/img/1\"", "http://photomemo.jp/img/1" },
				{ "http://photozou.jp/photo/show/1/2", "http://photozou.jp/photo/show/1/2",
						"<link rel=\"mixi-check-image\" type=\"image/jpeg\" href=\"http://photozou.jp/img/2_thumbnail.jpg\">", "http://photozou.jp/img/2.jpg" },
				{ "http://steply.com/photos/1", "http://steply.com/photos/1",
						"<img alt=\"s\" height=\"100\" src=\"http://steply.com/small\" width=\"75\" />\n"
								+ "<img alt=\"b\" height=\"800\" src=\"http://steply.com/big\" width=\"1\" />", "http://steply.com/big" },
				{ "http://30.media.tumblr.com/post/1_tumblr", "http://30.media.tumblr.com/post/1_tumblr",
						"<img src=\"http://30.media.tumblr.com/tumblr_abc_500.png\">", "http://30.media.tumblr.com/tumblr_abc_500.png" },
				{ "http://www.fotolog.com/user/1", "http://www.fotolog.com/user/1",
						"<link rel=\"image_src\" href=\"http://www.fotolog.com/img/1_t.jpg\">", "http://www.fotolog.com/img/1_f.jpg" },
				{ "http://30min.jp/place/1", "http://30min.jp/place/1",
						"<link rel=\"mixi-check-image\" type=\"image/jpeg\" href=\"/img/1\" />", "http://30min.jp/img/1" },
				{ "http://c.hatena.ne.jp/user/1", "http://c.hatena.ne.jp/user/1",
						"<img src=\"http://cdn-ak.f.st-hatena.com/img/1\" />", "http://cdn-ak.f.st-hatena.com/img/1" },
				{ "http://twitxr.com/user/1", "http://twitxr.com/user/1",
						"<a href=\"/img/1\" class=\"a_foto\" style=", "http://twitxr.com/img/1" },
				{ "http://fotologue.jp/host#/12/34", "http://fotologue.jp/services/api?operation=directory%2EgetFiles&directoryId=12&hostname=host",
						"<fileId>33</fileId><key>k33</key><serverId>7</serverId>\n<fileId>34</fileId>\n<key>k34</key>\n<serverId>9</serverId>",
						"http://img1.fotologue.jp/res/9/34_k34_o.jpg" },
		};
		for (String[] row : rows) {
			// Wraps the row's line in a multi-line page. The expected requests are exactly that
			// page and then the image.
			sites.page(row[1], "<html>\n" + row[2] + "\n</html>");
			assertEquals(row[0], Arrays.asList(row[1], row[3]), assertImage(row[0], row[3]));
		}
	}

	@Test
	public void mogsnapResolvesItsOrgLinkByANestedLookup() {
		sites.page("http://mogsnap.jp/abc", "<script type=\"text/javascript\" src=\"http://mogsnap.jp/mogpage/core.php?org=http://twitpic.com/m1\"></script>");
		sites.page("http://twitpic.com/m1", "<img class=\"photo\" id=\"photo-display\" src=\"http://twitpic.com/img/m1\" alt=\"m\">");
		assertEquals(Arrays.asList("http://mogsnap.jp/abc", "http://twitpic.com/m1", "http://twitpic.com/img/m1", "http://twitpic.com/img/m1"),
				assertImage("http://mogsnap.jp/abc", "http://twitpic.com/img/m1"));
	}

	@Test
	public void failuresGiveTheirStrings() {
		sites.page("http://twitpic.com/none", "<html></html>");
		sites.page("http://www.mobypicture.com/user/1/sizes/full", "<img id=\"photo\" class=\"imageLinkBorder\" src=\"http://www.mobypicture.com/a.mp3\" />");
		// An empty body makes TestSites send no body at all, so this image fails on its 500 status
		// alone.
		sites.serve("http://twitpic.com/broken.jpg", 500, new byte[0]);
		Object[][] rows = {
				{ "http://www.example.com/abc", R.string.toast_not_found },
				{ "", R.string.toast_not_found },
				{ "http://m.flickr.com/photos/1", R.string.toast_unsupported },
				{ "http://pixa.cc/illustrations/show/1", R.string.toast_unsupported },
				{ "http://twitpic.com/none", R.string.toast_not_found },
				{ "http://twitpic.com/gone", R.string.toast_not_found },
				{ "http://www.mobypicture.com/user/1", R.string.toast_not_found },
				{ "http://twitpic.com/missing.jpg", R.string.toast_not_found },
				{ "http://twitpic.com/broken.jpg", R.string.toast_server_error },
				{ "http://twitpic.com/a b.jpg", R.string.toast_uri_syntax_error },
				{ "http:/a.jpg", R.string.toast_network_error },
				{ "http://unlisted.invalid/a.jpg", R.string.toast_unkown_error },
		};
		for (Object[] row : rows) {
			AsyncTaskResult<Bitmap> result = fetch((String) row[0]);
			// A successful result maps to null, so it can never equal an expected id.
			assertEquals((String) row[0], row[1], result.isError() ? result.getResourceId() : null);
		}
	}

	@Test
	public void flushedInputStreamSkipsByReadingWhenTheStreamWillNot() throws Exception {
		InputStream stalling = new FilterInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5 })) {
			@Override
			public long skip(long n) {
				return 0;
			}
		};
		InputStream in = new DownloadImageTask.FlushedInputStream(stalling);
		assertEquals(3, in.skip(3));
		assertEquals(4, in.read());
		assertEquals(1, in.skip(10));
		assertArrayEquals(new byte[0], in.readAllBytes());
	}
}
