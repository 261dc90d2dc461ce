/*
 * Downloads a full-size image as a Bitmap in the background for a link to a photo page, showing a
 * progress dialog meanwhile and handing the outcome to a callback. doInBackground takes links that
 * already contain an image extension as they are. Otherwise it picks a per-host regex by substring
 * match, sometimes rewriting the link to another page or API first. setImageUrl then either builds
 * the image URL from the link directly or fetches the page and pulls the URL out of it, after
 * which the image is fetched and decoded. Instance fields carry state from doInBackground into
 * setImageUrl, and the mogsnap case reenters doInBackground on the same instance.
 */
package com.product.kanzmrsw.photodownloadplugin;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The result is either a Bitmap or a string resource id, and onPostExecute passes it to the
 * callback.
 */
public class DownloadImageTask extends AsyncTask<String, Void, AsyncTaskResult<Bitmap>> {
	private static final String twitpicDomain = "http://twitpic.com/";
	private static final String twitpicDomain2 = "http://www.twitpic.com/";
	/**
	 * Each ...ImgReg pattern is applied to one line of the fetched page at a time, and group 1 is
	 * the image URL unless a per-host branch in setImageUrl reads another group.
	 */
	private static final String twitpicImgReg = "<img class=\"photo\" id=\"photo-display\" src=\"(.+)?\" alt=";
	private static final String picplzDomain = "http://picplz.com/";
	private static final String picplzImgReg = "<img src=\"(.+)?\" width=\"([0-9]+)\" height=\"([0-9]+)\" id=\"mainImage\"";
	private static final String twitgooDomain = "http://twitgoo.com/";
	private static final String twitgooImgReg = "<link href=\"(.+)?\" rel=\"image_src\" />";
	private static final String mobypictureDomain = "mobypicture.com/";
	private static final String mobypictureImgReg = "<img id=\"photo\" class=\"imageLinkBorder\" src=\"(.+)?\" />";
	private static final String instagramDomain = "http://instagr.am/p/";
	private static final String instagramImgReg = "<meta property=\"og:image\" content=\"(.+)?\"(/)?>";
	private static final String plixiDomain = "http://m.plixi.com/p/";
	private static final String plixiImgReg = "<img src=\"(.+)?\" alt=\"\" style=";
	private static final String movapicDomain = "http://movapic.com/pic/";
	private static final String movapicImgReg = "<img class=\"image\" src=\"(.+)?\"/>";
	private static final String yfrogDomain = "http://yfrog.com/";
	private static final String yfrogImgReg = "<img id=\"main_image\" src=\"(.+)?\" alt=";
	private static final String imglyDomain = "http://img.ly/";
	private static final String imglyImgReg = "<img alt=\".+\" id=\"the-image\" src=\"(.+)?\" />";
	private static final String imgurDomain = "imgur.com/";
	private static final String imgurImgReg = "<link rel=image_src href=(([/-_.!~*'\\(\\)a-zA-Z0-9;?:@&=+$,%#]+)?) />";
	private static final String postlyDomain = "http://post.ly/";
	private static final String postlyImgReg = "<img alt=\"(.+)?\" height=\"([0-9]+)\" src=\"(.+)?\" width=\"([0-9]+)\" />";
	private static final String fotologDomain = "http://fotolog.cc/";
	private static final String fotologImgReg = "<img src=\"(.+)?\" rel=\"nofollow\" />";
	private static final String twippleDomain = "http://p.twipple.jp/";
	private static final String twippleImgReg = "<img src=\"(.+)?\" id=\"post_image\" style=";
	private static final String hatenaDomain = "http://f.hatena.ne.jp/";
	private static final String hatenaImgReg = "<img src=\"(.+)?\" alt=\".+\" title=\".+\" width=\".+\" height=\".+\" class=\"foto\" style=";
	private static final String pixivDomain = "pixiv.net/";
	private static final String pixivImgReg = "<img alt=\"\" src=\"(.+)?\">";
	private static final String owlyDomain = "http://ow.ly/i/";
	/**
	 * Never compiled: setImageUrl builds owly, pikubo, takechon and twitrpix image URLs by string
	 * rewriting without fetching a page, so this and the other "dd" patterns are not used for
	 * matching.
	 */
	private static final String owlyImgReg = "dd";
	private static final String drawtwitDomain = "http://drawtwit.com/";
	private static final String drawtwitImgReg = "jsel_img=\"(.+)?\" jsel_alt=";
	private static final String steplyDomain = "http://steply.com/photos/";
	private static final String steplyImgReg = "<img alt=\"(.+)?\" height=\"([0-9]+)?\" src=\"(.+)?\" width=\"([0-9]+)?\" />";
	private static final String photomemoDomain = "http://photomemo.jp";
	private static final String photomemoImgReg = "<img alt=\".+\" class=\"photo with_loading\" height=\".+\" src=\"(.+?)\"";
	private static final String pikuboDomain = "http://pikubo.jp/";
	private static final String pikuboImgReg = "dd";
	private static final String loctouchDomain = "http://loc.tou.ch/spot/";
	private static final String loctouchImgReg = "<img src=\"(.+)?\" data-width=\"([0-9]+)\" data-height=\"([0-9]+)\" />";
	private static final String foursquareDomain = "http://foursquare.com/touch/";
	private static final String foursquareImgReg = "<a href=\"#\" onclick=\"showImage\\(this, '(.+)?\\'\\); return false;\"><img src=\"(.+)?\" /></a>";
	private static final String i4pcDomain = "http://www.i4pc.jp/photo/";
	private static final String i4pcImgReg = "<div class=\"photo size_l\"><img src=\"(.+?)\" /></div>";
	private static final String jigokunoDomain = "http://jigokuno.com/?eid=";
	private static final String jigokunoImgReg = "<img src=\"(.+)?\" alt=\"(.+)?\" class=\"pict\"";
	private static final String thirtyminDomain = "http://30min.jp/";
	private static final String thirtyminImgReg = "<link rel=\"mixi-check-image\" type=\"image/(.+?)\" href=\"(.+?)\" />";
	/**
	 * Matched anywhere in the link rather than as a host; the page is then scanned for a quoted
	 * media URL.
	 */
	private static final String tumblrDomain = "_tumblr";
	private static final String tumblrImgReg = "\"http://([0-9]+)?\\.media\\.tumblr\\.com/tumblr_(.+?)\"";
	private static final String camelogDomain = "http://www.camelog.jp/photos/";
	private static final String camelogImgReg = "\"fullImageUrl\":\"(.+)?\",\"imageId\"";
	private static final String twitxrDomain = "http://twitxr.com/";
	private static final String twitxrImgReg = "<a href=\"/(.+)?\" class=\"a_foto\" style=";
	private static final String fotologcomDomain = "www.fotolog.com";
	private static final String fotologcomImgReg = "<link rel=\"image_src\" href=\"(.+)?\">";
	private static final String fotologueDomain = "http://fotologue.jp/";
	/**
	 * Both are read from the directory listing that doInBackground requests for fotologue links:
	 * first the key after this file's id, then the next serverId.
	 */
	private static final String fotologueImgReg = "<key>(.+?)</key>";
	private static final String fotologueImgRegS = "<serverId>([0-9]+?)</serverId>";
	private static final String tegakiDomain = "http://tegaki.pipa.jp/";
	private static final String tegakiDomain2 = "http://pipa.jp/tegaki/";
	private static final String tegakiImgReg = "<img src=\"(.+)?\" class=\"BlogImgFull\" alt=";
	private static final String takechonDomain = "http://www.takechon.net/";
	private static final String takechonImgReg = "dd";
	private static final String photozouDomain = "http://photozou.jp/photo/";
	private static final String photozouImgReg = "<link rel=\"mixi-check-image\" type=\"image/jpeg\" href=\"(.+)?\">";
	private static final String dropicoDomain = "http://dropi.co/";
	private static final String dropicoImgReg = "<link rel=\"image_src\" href=\"(.+)?\" />";
	private static final String snapeeeDomain = "http://snape.ee/";
	private static final String snapeeeImgReg = "\"photourl\":\"(.+?)\"";
	private static final String mogsnapDomain = "http://mogsnap.jp/";
	private static final String mogsnapImgReg = "<script type=\"text/javascript\" src=\"http://mogsnap.jp/mogpage/core.php\\?org=(.+?)\"></script>";
	private static final String twitrpixDomain = "http://twitrpix.com/";
	private static final String twitrpixImgReg = "dd";
	private static final String foodspottingDomain = "http://www.foodspotting.com/";
	private static final String foodspottingImgReg = "<link href='(.+?)' rel='image_src' />";
	private static final String hatenacocoDomain = "http://c.hatena.ne.jp/";
	private static final String hatenacocoImgReg = "<img src=\"http://cdn-ak.f.st-hatena.com/(.+)?\" />";
	private static final String flickrDomain = "http://m.flickr.com/";
	private static final String flickrImgReg = "<img class=\"photo_img\" src=\"(.+)?\" alt=\"\">";
	private static final String pixaDomain = "pixa.cc/";
	private static final String pixaImgReg = "<img alt=\".+\" src=\"(.+)?\" />";
	String tweet = "";
	String url = "";
	String urlReg = "";
	String imgReg = "";
	/**
	 * hostname, sharp, directoryid and fileid are parsed from a fotologue link in doInBackground
	 * and read back in setImageUrl, which also fills key and serverid. sharp doubles as a flag
	 * there once it is set to "go".
	 */
	String hostname = "";
	String sharp = "";
	String directoryid = "";
	String fileid = "";
	String serverid = "";
	String key = "";
	Boolean isManga = false;
	String ssid = "";
	/**
	 * isMogsnap and mogUrl carry the URL resolved by the nested doInBackground run back to
	 * setImageUrl's mogsnap branch.
	 */
	String mogUrl = "";
	Boolean isMogsnap = false;
	

	private ProgressDialog progressDialog;

	private DownloadImageTaskCallback callback;

	/**
	 * The dialog is built here so that onPreExecute, which runs on the UI thread before
	 * doInBackground, only has to show it.
	 */
	public DownloadImageTask(Context context, DownloadImageTaskCallback callback) {
		this.callback = callback;
		this.progressDialog = new ProgressDialog(context);
		this.progressDialog.setMessage(context
				.getText(R.string.dialog_message_downloading));
	}

	@Override
	public void onPreExecute() {
		this.progressDialog.show();
	}

	@Override
	public void onProgressUpdate(Void... values) {
	}

	@Override
	public AsyncTaskResult<Bitmap> doInBackground(String... params) {
		try {
			// Any link containing one of these extensions anywhere, even in a query string, is
			// fetched directly and skips host detection and setImageUrl.
			if(params[0].contains(".jpg") || params[0].contains(".gif") || params[0].contains(".png")){
				url = params[0];
			} else {
			// The first branch whose domain string occurs in the link wins. Several branches
			// rewrite params[0] in place, so setImageUrl sees the rewritten link.
			if(params[0].contains(twitpicDomain) || params[0].contains(twitpicDomain2)) {
				imgReg = twitpicImgReg;
			} else if(params[0].contains(yfrogDomain)) {
				imgReg = yfrogImgReg;
			} else if(params[0].contains(instagramDomain)) {
				imgReg = instagramImgReg;
			} else if(params[0].contains(movapicDomain)) {
				imgReg = movapicImgReg;
			} else if(params[0].contains(picplzDomain)) {
				imgReg = picplzImgReg;
			} else if(params[0].contains(plixiDomain)) {
				imgReg = plixiImgReg;
			} else if(params[0].contains(pixivDomain)) {
				// Asks the page for the big size, e.g. a link with mode=medium becomes the same
				// link with mode=big.
				params[0] = params[0].replace("mode=medium", "mode=big");
				imgReg = pixivImgReg;
			} else if(params[0].contains(fotologDomain)) {
				imgReg = fotologImgReg;
			} else if(params[0].contains(owlyDomain)) {
				imgReg = owlyImgReg;
			} else if(params[0].contains(twippleDomain)) {
				imgReg = twippleImgReg;
			} else if(params[0].contains(imglyDomain)) {
				imgReg= imglyImgReg;
			} else if(params[0].contains(imgurDomain)) {
				imgReg= imgurImgReg;
			} else if(params[0].contains(mobypictureDomain)) {
				params[0] = params[0].replace("http://i.", "http://www.");
				params[0] = params[0] + "/sizes/full";
			imgReg = mobypictureImgReg;
			} else if(params[0].contains(photomemoDomain)){
				imgReg = photomemoImgReg;
			} else if(params[0].contains(tegakiDomain) || params[0].contains(tegakiDomain2)){
			imgReg = tegakiImgReg;
			} else if(params[0].contains(hatenaDomain)){
				// Turns the mobile page link into the desktop one that hatenaImgReg is written
				// for.
				params[0] = params[0].replace("http://f.hatena.ne.jp/mobile/", "http://f.hatena.ne.jp/");
			imgReg = hatenaImgReg;
			} else if(params[0].contains(twitgooDomain)){
				// Switches to the photo-only page, whose image_src link tag twitgooImgReg matches.
				params[0] = params[0].replace("/show/", "/photo_only/");
				imgReg = twitgooImgReg;
			} else if(params[0].contains(photozouDomain)){
				imgReg = photozouImgReg;
			} else if(params[0].contains(drawtwitDomain)){
				imgReg = drawtwitImgReg;
			} else if(params[0].contains(steplyDomain)){
			imgReg = steplyImgReg;
			} else if(params[0].contains(pikuboDomain)){
			imgReg = pikuboImgReg;
			} else if(params[0].contains(loctouchDomain)){
			imgReg = loctouchImgReg;
			} else if(params[0].contains(foursquareDomain)){
			imgReg = foursquareImgReg;
			} else if(params[0].contains(i4pcDomain)){
			imgReg = i4pcImgReg;
			} else if(params[0].contains(jigokunoDomain)){
			imgReg = jigokunoImgReg;
			} else if(params[0].contains(postlyDomain)){
			params[0] = "http://posterous.com/api/getpost?id=" + params[0].replace(postlyDomain, "");
				imgReg = postlyImgReg;
			} else if(params[0].contains(tumblrDomain)){
				imgReg = tumblrImgReg;
			} else if(params[0].contains(camelogDomain)){
				// Example: .../photos/show/5 becomes .../api/photos/show5. The rewritten link no
				// longer contains camelogDomain, so setImageUrl takes its default group 1.
				params[0] = params[0].replace("/photos/show/", "/api/photos/show");
				imgReg = camelogImgReg;
			} else if(params[0].contains(fotologcomDomain)){
				imgReg = fotologcomImgReg;
			} else if(params[0].contains(fotologueDomain)){
				if(!params[0].contains("/#/")){
					params[0] = params[0].replace("#/", "/#/");
				}
				Matcher fmat = Pattern.compile("http://fotologue.jp/(.+?)/(.+?)/([0-9]+?)/([0-9]+?)").matcher(params[0]);
				if(fmat.find()){
					hostname = fmat.group(1);
					sharp = fmat.group(2);
					directoryid = fmat.group(3);
					// The last group is lazy and matches a single digit, so the full file id is
					// taken by stripping the known prefix instead. If the pattern does not match, the
					// fields keep their previous values.
					fileid = params[0].replace(fotologueDomain + hostname + "/" + sharp + "/" + directoryid + "/", "");
				}
				// The page link is replaced by the directory listing API. setImageUrl scans that
				// listing for the entry whose fileId equals fileid.
				params[0] = "http://fotologue.jp/services/api?operation=directory%2EgetFiles&directoryId="+ directoryid + "&hostname=" + hostname;
				imgReg = fotologueImgReg;
			} else if(params[0].contains(takechonDomain)){
				imgReg = takechonImgReg;
			} else if(params[0].contains(dropicoDomain)){
				imgReg = dropicoImgReg;
			} else if(params[0].contains(snapeeeDomain)){
				params[0] = "http://preone.jp:8080/SnpServer/snap/?jsoncallback=dum&snapShot=_&snapseq=" 
				+ params[0].replace("http://snape.ee/e.html?", "");
				imgReg = snapeeeImgReg;
			} else if(params[0].contains(mogsnapDomain)){
				imgReg = mogsnapImgReg;
			} else if(params[0].contains(twitrpixDomain)){
				imgReg = twitrpixImgReg;
			} else if(params[0].contains(thirtyminDomain)){
				imgReg = thirtyminImgReg;
			} else if(params[0].contains(foodspottingDomain)){
				imgReg = foodspottingImgReg;
			} else if(params[0].contains(hatenacocoDomain)){
				imgReg = hatenacocoImgReg;
			} else if(params[0].contains(twitxrDomain)){
				imgReg = twitxrImgReg;
			} else if(params[0].contains(flickrDomain)){
				// Recognised hosts that get their own unsupported message instead of the generic
				// not-found one.
				return AsyncTaskResult.createErrorResult(R.string.toast_unsupported);
			} else if(params[0].contains(pixaDomain)){
				return AsyncTaskResult.createErrorResult(R.string.toast_unsupported);
			} else {
				// A link from no listed host is reported as not found without any request.
				return AsyncTaskResult.createErrorResult(R.string.toast_not_found);
			}
			//イメージURL取得
			url = setImageUrl(params[0], imgReg);
			// isMogsnap is set only by setImageUrl's mogsnap branch. From then on, each resolution
			// on this instance copies its URL into mogUrl, which that branch reads after the
			// nested doInBackground returns.
			if(isMogsnap){
				mogUrl = url;
			}
			}
			// Empty when setImageUrl matched nothing, hit an exception, or cleared a .mp3 match.
			if ("".equals(url)) {
				return AsyncTaskResult
						.createErrorResult(R.string.toast_not_found);
			}
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(new URI(url));
			HttpResponse response = client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			AsyncTaskResult<Bitmap> result;
			// Only 200 produces a Bitmap; 404 maps to not found and every other status to a server
			// error.
			switch (statusCode) {
			case 200: {
				// 正常取得
				InputStream is = response.getEntity().getContent();
				// The wrapper gives the decoder a skip that only stops short at end of stream.
				Bitmap bitmap = BitmapFactory
						.decodeStream(new FlushedInputStream(is));
				is.close();
				result = AsyncTaskResult.createNormalResult(bitmap);
				break;
			}
			case 404: {
				// 該当ページなし
				result = AsyncTaskResult
						.createErrorResult(R.string.toast_not_found);
				break;
			}
			default: {
				// その他
				result = AsyncTaskResult
						.createErrorResult(R.string.toast_server_error);
			}
			}
			// Shutting the client down closes its connection, also where the body was not read.
			client.getConnectionManager().shutdown();
			return result;
		} catch (URISyntaxException e) {
			return AsyncTaskResult
					.createErrorResult(R.string.toast_uri_syntax_error);
		} catch (ClientProtocolException e) {
			return AsyncTaskResult
					.createErrorResult(R.string.toast_network_error);
		} catch (IllegalStateException e) {
			return AsyncTaskResult
					.createErrorResult(R.string.toast_unkown_error);
		} catch (IOException e) {
			return AsyncTaskResult
					.createErrorResult(R.string.toast_unkown_error);
		}
	}

	/**
	 * Runs on the UI thread with doInBackground's result: dismisses the dialog, then passes either
	 * the error resource id or the Bitmap to the callback.
	 */
	@Override
	public void onPostExecute(AsyncTaskResult<Bitmap> result) {
		this.progressDialog.dismiss();
		if (result.isError()) {
			this.callback.onFailedDownloadImage(result.getResourceId());
		} else {
			this.callback.onSuccessDownloadImage(result.getContent());
		}
	}
	
	//サムネイルURLから原寸大イメージURLを取得
	public String setImageUrl(String url, String imgReg){
		// Stays empty unless a branch below assigns it, and any exception resets it to empty. Five
		// hosts get the URL by rewriting alone, and every other link is fetched and matched line
		// by line against imgReg.
		String imageUrl = "";
		BufferedReader br = null;
		if(url.contains(plixiDomain)){
			// Uses an API that takes the page link as a parameter, so plixiImgReg is never
			// applied.
			imageUrl = "http://api.plixi.com/api/tpapi.svc/imagefromurl?size=medium&url=" + url;
		} else if(url.contains(owlyDomain)){
			imageUrl = url.replace(owlyDomain, "http://static.ow.ly/photos/original/") + ".jpg";
		} else if(url.contains(pikuboDomain)){
			imageUrl = url.replace("/photo/", "/p/l/");
		} else if(url.contains(takechonDomain)){
			// Example: .../images/x.html becomes .../diary/x.jpg.
			imageUrl = url.replace("/images/", "/diary/").replace(".html", ".jpg");
		} else if(url.contains(twitrpixDomain)){
			imageUrl = url.replace(twitrpixDomain, "http://img.twitrpix.com/");
		} else {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			String line;
			InputStream is = null;
			HttpGet get = new HttpGet(url);
			HttpResponse hResponse = client.execute(get);
			if(hResponse.getStatusLine().getStatusCode() == 200){
				is = hResponse.getEntity().getContent();
				br = new BufferedReader(new InputStreamReader(is));
			}
			Pattern pat = Pattern.compile(imgReg);
			// A tag split across lines is never matched. The loop ends at the first match a branch
			// accepts, or at end of input.
			while((line = br.readLine()) != null){
				Matcher mat = pat.matcher(line);
				// For the fotologue listing, lines are skipped until the one holding this file's
				// fileId tag. sharp then becomes "go" so that every later line is matched, and the
				// first key after it is taken.
				if(url.contains(fotologueDomain)){
					if("go".equals(sharp)){
					} else if (line.contains("<fileId>" + fileid + "</fileId>")){
						sharp = "go";
					} else {
						continue;
					}
				}
				if(mat.find()){
					imageUrl = mat.group(1);
					if(url.contains(twippleDomain)){
						// Drops the _m suffix, e.g. x_m.jpg becomes x.jpg.
						imageUrl = imageUrl.replace("_m.jpg", ".jpg");
						break;
					} else if(url.contains(imglyDomain)){
						// The captured src lacks the host, so it is prepended.
						imageUrl = imglyDomain + imageUrl;
						break;
					} else if(url.contains(mobypictureDomain)){
						// A match pointing at an audio file is cleared, which doInBackground then
						// reports as not found.
						if(imageUrl.contains(".mp3")){
							imageUrl = "";
						}
						break;
					} else if(url.contains(photomemoDomain)){
						imageUrl = photomemoDomain + imageUrl;
						break;
					} else if(url.contains(photozouDomain)){
						imageUrl = imageUrl.replace("_thumbnail", "");
						break;
					} else if(url.contains(steplyDomain)){
						// Groups are alt, height, src and width. Only an image 800 high or 600
						// wide is taken; otherwise scanning moves on to the next line.
						if("800".equals(mat.group(2)) || "600".equals(mat.group(4))){
							imageUrl = mat.group(3);
							break;
						} else {
							continue;
						}
					} else if(url.contains("http://posterous.com/api/")){
						// Group 1 is the alt text here, so the src is group 3.
						imageUrl = mat.group(3);
						break;
					} else if(imgReg.equals(tumblrImgReg)){
						imageUrl = "http://" + mat.group(1) + ".media.tumblr.com/tumblr_" + mat.group(2);
						break;
					} else if(url.contains(fotologcomDomain)){
						// String.replace changes every occurrence of _t in the URL, not only the
						// one in the file name.
						imageUrl = imageUrl.replace("_t", "_f");
						break;
					} else if(url.contains(fotologueDomain)){
						key = mat.group(1);
						Pattern pat2 = Pattern.compile(fotologueImgRegS);
						// Keeps reading the same reader past the key line for the first serverId.
						// If none follows, serverid keeps its earlier value.
						while((line = br.readLine()) != null){
							Matcher mat2 = pat2.matcher(line);
							if(mat2.find()){
								serverid = mat2.group(1);
								break;
							}
						}
						imageUrl = "http://img1.fotologue.jp/res/" + serverid + "/" + fileid + "_" + key + "_o.jpg";
						break;
					} else if(url.contains(mogsnapDomain)){
						isMogsnap = true;
						// Reruns the whole lookup on the captured org value. Only mogUrl is read
						// afterwards; the nested call's returned result is not used.
						doInBackground(new String[] { imageUrl, mogsnapDomain});
						imageUrl = mogUrl;
						break;
					} else if(url.contains(thirtyminDomain)){
						// Group 1 is the image type, so the path comes from group 2 and gets the
						// host prepended.
						imageUrl = "http://30min.jp" + mat.group(2);
						break;
					} else if(imgReg.equals(hatenacocoImgReg)){
						// The pattern consumes the CDN prefix, so it is added back.
						imageUrl = "http://cdn-ak.f.st-hatena.com/" + imageUrl;
						break;
					}  else if(url.contains(twitxrDomain)){
						// The pattern drops the leading slash of the href, and the host is put in
						// front.
						imageUrl = twitxrDomain + imageUrl;
						break;
					} else {
						// Every other host, including rewritten API links such as snapeee and
						// camelog, uses group 1 unchanged.
						break;
					}
				} else {
					continue;
				}
			}
		} catch (Exception e) {
			// doInBackground treats this empty string as not found.
			imageUrl = "";
		} finally {
			// Shutting the client down closes the connection under the reader on every path,
			// without reading the rest of the page.
			client.getConnectionManager().shutdown();
		}
		}
		return imageUrl;
	}// end of setImageUrl

	/**
	 * Wraps the HTTP body so that skip keeps going until n bytes are passed or the stream ends.
	 */
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			// Example: for skip(10), where the inner stream skips 4 and then 0, one byte is read
			// to make 5, and the loop continues until 10 or end of stream.
			while (totalBytesSkipped < n) {
				long bytesSkipped = this.in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					// A zero skip does not tell end of stream apart from no progress, so one byte
					// is read to decide.
					int byt = read();
					if (byt < 0) {
						break; // we reached EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

}// end of DownloadImageTask
