/*
 * An error object carrying a numeric code plus optional captcha data, a redirect URL and display
 * text. The setters return the same instance, so a caller can build it in one expression, as in
 * new VKException(4).setErrorText(...).
 */
package saving.vk.kontakto;

import java.util.HashMap;
import java.util.Map;

/**
 * Extends Throwable directly, so catch clauses for Exception do not catch it.
 */
public class VKException extends Throwable {

    private Integer id;
    private String captcha_img;
    private String captcha_sid;
    private String redirect_uri;
    private String error_text;

    public VKException(Integer id){
        this.id = id;
    }

    public VKException setCaptcha(String captcha_img, String captcha_sid){
        this.captcha_img = captcha_img;
        this.captcha_sid = captcha_sid;
        return this;
    }

    public VKException setRedirectUrl(String redirectUrl){
        this.redirect_uri = redirectUrl;
        return this;
    }

    public VKException setErrorText(String error_text){
        this.error_text = error_text;
        return this;
    }

    public Integer getId() {
        return id;
    }

    public String getRedirectUrl() {
        return redirect_uri;
    }

    public String getErrorText() {
        return error_text;
    }

    /**
     * Builds a new map on each call. Both keys are present even when their values are null.
     */
    public Map<String, String> getCaptcha() {
        Map<String, String> map = new HashMap<>();
        map.put("captcha_img", this.captcha_img);
        map.put("captcha_sid", this.captcha_sid);
        return map;
    }
}
