/*
 * Hosts the game in one full-screen WebView that serves bundled assets under a fixed HTTPS origin
 * and lets only a few API paths reach the network. The WebView client maps asset URLs to files,
 * cancels navigation away from the home page, and sends the portal host to an external app. The
 * chrome client routes file picks through the document picker, and the answer comes back in
 * onActivityResult. Auth callback deep links arrive through onCreate or onNewIntent, wait until
 * the home page has finished loading, and then go to page script once. Lifecycle pauses, back
 * presses and activity results are forwarded to the page or to the native bridge.
 */
package com.belnorio.ferro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Compared by exact string in several places, so a URL with a query or fragment does not count
   * as the home page.
   */
  private static final String HOME="https://appassets.androidplatform.net/assets/index.html";
  private static final String HOST="appassets.androidplatform.net";
  private WebView game;
  private RivetNative nativeApi;
  /**
   * Pending auth callback URI, held until deliverAuth hands it to the page; a newer valid intent
   * overwrites one not yet delivered.
   */
  private String authCallback;
  /**
   * True only between onPageFinished on the home page and the next onPageStarted; deliverAuth
   * waits for it.
   */
  private boolean authPageReady;
  /**
   * Callback of the open file chooser, answered once with the picked URI or with null when nothing
   * was picked.
   */
  private ValueCallback<Uri[]> photoCallback;

  @Override public void onCreate(Bundle state){
    super.onCreate(state);
    readAuthIntent(getIntent());
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    game=new WebView(this);
    game.setBackgroundColor(Color.rgb(23,22,21));
    WebSettings s=game.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setMediaPlaybackRequiresUserGesture(true);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setDisplayZoomControls(false);
    s.setSupportMultipleWindows(false);
    game.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
    game.setWebChromeClient(new WebChromeClient(){
      @Override public boolean onShowFileChooser(WebView view,ValueCallback<Uri[]> callback,FileChooserParams params){
        // File picking works only on the home page; returning false lets WebView cancel the
        // request itself.
        if(!HOME.equals(view.getUrl()))return false;
        // A chooser still pending is answered with null before its callback is replaced.
        if(photoCallback!=null)photoCallback.onReceiveValue(null);
        photoCallback=callback;
        Intent chooser=new Intent(Intent.ACTION_OPEN_DOCUMENT);
        chooser.addCategory(Intent.CATEGORY_OPENABLE);
        String[] accept=params.getAcceptTypes();
        chooser.setType(accept.length==1&&!accept[0].isEmpty()?accept[0]:"*/*");
        if(accept.length>1)chooser.putExtra(Intent.EXTRA_MIME_TYPES,accept);
        // Request code 902 is matched in onActivityResult; with no picker app the callback is
        // answered at once.
        try{startActivityForResult(chooser,902);}catch(ActivityNotFoundException ignored){photoCallback.onReceiveValue(null);photoCallback=null;}
        return true;
      }
    });
    game.setWebViewClient(new WebViewClient(){
      @Override public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){
        Uri u=r.getUrl();
        // Returning null lets WebView fetch these game API paths over the network; every other
        // request, on any host, is answered from assets or with a 404 by readLocal.
        if("https".equals(u.getScheme())&&"game-api.example".equals(u.getHost())&&u.getPath()!=null&&(u.getPath().startsWith("/api/rooms")||u.getPath().startsWith("/api/account/")||"/release.json".equals(u.getPath())))return null;
        return readLocal(u);
      }
      @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){
        Uri u=r.getUrl();
        // The portal host opens in an external app and never inside the game view.
        if("https".equals(u.getScheme())&&"portal.example".equals(u.getHost())){try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(ActivityNotFoundException ignored){}return true;}
        if(HOST.equals(u.getHost())&&"/assets/AUDIO-CREDITS.txt".equals(u.getPath())){showCredits();return true;}
        // Any other navigation is cancelled unless it targets the exact home URL.
        return !HOME.equals(u.toString());
      }
      // A reload makes the page not ready, so an auth callback that arrives meanwhile waits for
      // the next finish.
      @Override public void onPageStarted(WebView v,String url,Bitmap icon){authPageReady=false;}
      @Override public void onPageFinished(WebView v,String url){
        immersive();
        // The update check and auth delivery run only when the bridge exists and the home page
        // itself has loaded.
        if(nativeApi!=null&&HOME.equals(url)){
          authPageReady=true;
          nativeApi.checkForUpdate();
          deliverAuth();
        }
      }
    });
    // If the bridge cannot be built, nativeApi stays null and every use of it below is skipped.
    try{nativeApi=new RivetNative(this,game);game.addJavascriptInterface(nativeApi,"RivetNative");
    }catch(Exception error){/* Keep the WebView usable even if native APIs fail. */}
    setContentView(game);
    immersive();
    game.loadUrl(HOME);
  }
  /**
   * Keeps the URI only for the app's own scheme with host auth and path /callback, under 4096
   * characters; anything else leaves the stored value as it was.
   */
  private void readAuthIntent(Intent i){
    Uri u=i==null?null:i.getData();
    if(u!=null&&"com.belnorio.ferro".equals(u.getScheme())&&"auth".equals(u.getHost())&&"/callback".equals(u.getPath())&&u.toString().length()<4096)authCallback=u.toString();
  }
  /**
   * Called from both onPageFinished and onNewIntent, so delivery happens whichever comes last. The
   * field is cleared before dispatch so each callback reaches the page once, and JSONObject.quote
   * turns it into an escaped JavaScript string literal.
   */
  private void deliverAuth(){
    if(game==null||authCallback==null||!authPageReady||!HOME.equals(game.getUrl()))return;
    String callback=authCallback;
    authCallback=null;
    game.evaluateJavascript("window.dispatchEvent(new CustomEvent('rivet-auth-callback',{detail:"+JSONObject.quote(callback)+"}))",null);
  }
  @Override protected void onNewIntent(Intent i){
    super.onNewIntent(i);
    setIntent(i);
    readAuthIntent(i);
    deliverAuth();
  }
  private WebResourceResponse readLocal(Uri u){
    String p=u.getPath();
    if(!"https".equals(u.getScheme())||!HOST.equals(u.getHost())||p==null||!p.startsWith("/assets/"))return missing();
    String rel=p.substring(8);
    if(rel.isEmpty()||rel.contains("..")||rel.contains("\\")||rel.startsWith("/"))return missing();
    try{
      InputStream in=getAssets().open(rel);
      // The MIME type comes from the extension alone; any extension not listed is served as
      // text/plain.
      String mime=rel.endsWith(".html")?"text/html":rel.endsWith(".js")?"application/javascript":rel.endsWith(".css")?"text/css":rel.endsWith(".webp")?"image/webp":rel.endsWith(".png")?"image/png":rel.endsWith(".svg")?"image/svg+xml":rel.endsWith(".ttf")?"font/ttf":rel.endsWith(".webmanifest")?"application/manifest+json":"text/plain";
      return new WebResourceResponse(mime,"UTF-8",200,"OK",Collections.singletonMap("Cache-Control","no-cache"),in);
    }catch(IOException error){return missing();}
  }
  /**
   * Empty 404 returned for every refused or unreadable request.
   */
  private WebResourceResponse missing(){return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",Collections.<String,String>emptyMap(),new ByteArrayInputStream(new byte[0]));}
  private void showCredits(){
    // Reads the whole credits asset into memory in 4 KB chunks and shows it as UTF-8 text; a read
    // failure shows nothing.
    try(InputStream in=getAssets().open("AUDIO-CREDITS.txt")){ByteArrayOutputStream bytes=new ByteArrayOutputStream();byte[] buffer=new byte[4096];int read;while((read=in.read(buffer))!=-1)bytes.write(buffer,0,read);
      new AlertDialog.Builder(this).setTitle("Авторы звуков").setMessage(new String(bytes.toByteArray(),StandardCharsets.UTF_8)).setPositiveButton("Закрыть",null).show();
    }catch(IOException ignored){}
  }
  /**
   * Called again after page load, focus gain, resume and configuration change so these flags are
   * put back each time.
   */
  private void immersive(){
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
      View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
  }
  /**
   * Losing focus sends the page the same pause event as onPause.
   */
  @Override public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);if(focused)immersive();else if(game!=null)game.evaluateJavascript("window.dispatchEvent(new Event('ferro-native-pause'))",null);}
  @Override public void onConfigurationChanged(Configuration c){super.onConfigurationChanged(c);immersive();}
  @Override protected void onActivityResult(int code,int result,Intent data){
    super.onActivityResult(code,result,data);
    // 903 forwards the picked URI, or null when cancelled, to the bridge; 902 answers the WebView
    // chooser and clears it so it is not answered twice.
    if(code==903&&nativeApi!=null){nativeApi.chatFileResult(result==RESULT_OK&&data!=null?data.getData():null);return;}
    if(code==902&&photoCallback!=null){photoCallback.onReceiveValue(result==RESULT_OK&&data!=null&&data.getData()!=null?new Uri[]{data.getData()}:null);photoCallback=null;return;}
    if(code==RivetNative.INSTALL_PERMISSION_REQUEST&&nativeApi!=null)nativeApi.installPermissionResult();
  }
  /**
   * The page is told to pause before the WebView itself is paused; the screen may sleep until
   * onResume sets the keep-on flag again.
   */
  @Override protected void onPause(){if(game!=null){game.evaluateJavascript("window.dispatchEvent(new Event('ferro-native-pause'))",null);game.onPause();}getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);super.onPause();}
  @Override protected void onResume(){super.onResume();if(game!=null)game.onResume();getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);immersive();}
  @Override public void onBackPressed(){
    // The page decides first: a ferroAndroidBack handler can consume the press, and only a result
    // of 'exit' asks to quit.
    game.evaluateJavascript("window.ferroAndroidBack ? window.ferroAndroidBack() : 'exit'",new ValueCallback<String>(){
      @Override public void onReceiveValue(String result){
        // evaluateJavascript returns its result as JSON, so the string exit arrives wrapped in
        // quotes.
        if(!"\"exit\"".equals(result))return;
        new AlertDialog.Builder(MainActivity.this)
          .setTitle("Выйти из RIVET?")
          .setMessage("Текущий заезд не сохранится. Рекорд и настройки останутся.")
          .setNegativeButton("Остаться",null)
          .setPositiveButton("Выйти",new DialogInterface.OnClickListener(){
            @Override public void onClick(DialogInterface d,int w){finish();}
          }).show();
      }});
  }
  @Override protected void onDestroy(){
    // The bridge is closed before the WebView is destroyed, and game is set to null so the
    // null-checked handlers do nothing afterwards.
    if(nativeApi!=null)nativeApi.close();
    if(game!=null){game.destroy();game=null;}
    super.onDestroy();
  }
}
