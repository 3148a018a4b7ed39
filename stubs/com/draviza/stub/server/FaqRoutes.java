/*
 * Part of the stand-in for the SDK's game server (see SdkServer): customer service (FAQ).
 * Questions with images, their replies, ratings of the staff's replies and image uploads, kept in
 * memory per user (the user is known by the access token). Replies of the service staff come only
 * from staffReply, which a test calls.
 */
package com.draviza.stub.server;

import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FaqRoutes {
    static class Question {
        int id;
        String type;
        String content;
        List<String> images = new ArrayList<>();
        String createdTime = now();
        String status = "WAIT";
        transient String uid;
    }

    static class Reply {
        int id;
        int questionId;
        String content;
        int fromUser;
        String managerAccount;
        String createdTime = now();
        float star;
    }

    private static final Map<Integer, Question> questions = new LinkedHashMap<>();
    private static final Map<Integer, Reply> replies = new LinkedHashMap<>();
    private static final Map<Integer, SdkServer.Raw> images = new HashMap<>();
    /** The customer-service web page: it picks photos through the app's bbgNativeJs bridge. */
    private static final String PAGE = "<!DOCTYPE html><html><body><h3>Customer service</h3>"
            + "<button onclick=\"bbgNativeJs.getPhoto()\">Add a photo</button><div id=\"photos\"></div><script>"
            + "function getPhotoSuccess(u){var i=document.createElement('img');i.src=u;i.width=96;"
            + "document.getElementById('photos').appendChild(i)}function getPhotoFail(m){alert(m)}"
            + "</script></body></html>";
    private static int nextId = 1;

    static void register(SdkServer server) {
        server.route("GET", "/faq/index.html", req -> new SdkServer.Raw("text/html; charset=utf-8",
                PAGE.getBytes(StandardCharsets.UTF_8)));
        server.route("POST", "/faq/image/upload", req -> upload(req));
        server.route("GET", "/faq/image", req -> image(req.required("id")));
        server.route("POST", "/faq/question/add", req -> addQuestion(caller(req), req));
        server.route("GET", "/faq/question/list", req -> questionList(caller(req)));
        server.route("POST", "/faq/question/remove", req -> removeQuestion(caller(req), req.required("questionId")));
        server.route("GET", "/faq/reply/list", req -> replyList(own(caller(req), req.required("questionId"))));
        server.route("POST", "/faq/reply/add", req ->
                addReply(own(caller(req), req.required("questionId")), 0, null, req.required("content")));
        server.route("POST", "/faq/reply/rating", req ->
                rate(caller(req), req.required("replyId"), Float.parseFloat(req.required("star"))));
    }

    /** A reply of the service staff to a question; the question becomes REPLYED. Returns the reply id. */
    public static synchronized int staffReply(int questionId, String managerAccount, String content) {
        Question question = questions.get(questionId);
        if (question == null) throw new IllegalArgumentException("no question " + questionId);
        question.status = "REPLYED";
        return addReply(question, 1, managerAccount, content).id;
    }

    /** The ids of the questions a user has, oldest first. */
    public static synchronized List<Integer> questionIds(String uid) {
        List<Integer> ids = new ArrayList<>();
        for (Question question : questions.values()) if (question.uid.equals(uid)) ids.add(question.id);
        return ids;
    }

    /** The image URLs of a question. */
    public static synchronized List<String> imagesOf(int questionId) {
        return new ArrayList<>(questions.get(questionId).images);
    }

    /** The bytes stored under an image URL that upload answered. */
    public static synchronized byte[] imageAt(String url) {
        return image(url.substring(url.indexOf("id=") + 3)).bytes;
    }

    /** The star a reply was rated with; 0 if not rated. */
    public static synchronized float starOf(int replyId) {
        return replies.get(replyId).star;
    }

    private static String caller(SdkServer.Request req) {
        String uid = AccountRoutes.uidForToken(req.query.get("accessToken"));
        if (uid == null) throw new SdkServer.ApiError(AccountRoutes.NOT_LOGGED_IN, "not logged in");
        return uid;
    }

    private static synchronized Question own(String uid, String questionId) {
        Question question = questions.get(Integer.valueOf(questionId));
        if (question == null || !question.uid.equals(uid)) throw new SdkServer.ApiError(404, "no such question");
        return question;
    }

    private static synchronized String upload(SdkServer.Request req) {
        if (req.body.length == 0) throw new SdkServer.ApiError(400, "empty image");
        int id = nextId++;
        images.put(id, new SdkServer.Raw(req.contentType, req.body));
        return "/faq/image?id=" + id;
    }

    private static synchronized SdkServer.Raw image(String id) {
        SdkServer.Raw image = images.get(Integer.valueOf(id));
        if (image == null) throw new SdkServer.ApiError(404, "no such image");
        return image;
    }

    private static synchronized Question addQuestion(String uid, SdkServer.Request req) {
        Question question = new Question();
        question.type = req.required("type");
        question.content = req.required("content");
        if (req.json != null && req.json.has("images")) {
            for (JsonElement url : req.json.getAsJsonArray("images")) {
                imageAt(url.getAsString());
                question.images.add(url.getAsString());
            }
        }
        question.uid = uid;
        question.id = nextId++;
        questions.put(question.id, question);
        return question;
    }

    private static synchronized List<Question> questionList(String uid) {
        List<Question> list = new ArrayList<>();
        for (Question question : questions.values()) if (question.uid.equals(uid)) list.add(question);
        return list;
    }

    private static synchronized Object removeQuestion(String uid, String questionId) {
        Question question = own(uid, questionId);
        questions.remove(question.id);
        replies.values().removeIf(reply -> reply.questionId == question.id);
        return null;
    }

    private static synchronized List<Reply> replyList(Question question) {
        List<Reply> list = new ArrayList<>();
        for (Reply reply : replies.values()) if (reply.questionId == question.id) list.add(reply);
        return list;
    }

    private static synchronized Reply addReply(Question question, int fromUser, String managerAccount, String content) {
        Reply reply = new Reply();
        reply.id = nextId++;
        reply.questionId = question.id;
        reply.fromUser = fromUser;
        reply.managerAccount = managerAccount;
        reply.content = content;
        replies.put(reply.id, reply);
        return reply;
    }

    /** Only a staff reply to one's own question can be rated, once, with 1 to 5 stars. */
    private static synchronized Reply rate(String uid, String replyId, float star) {
        Reply reply = replies.get(Integer.valueOf(replyId));
        if (reply == null || reply.fromUser != 1) throw new SdkServer.ApiError(404, "no such reply");
        own(uid, String.valueOf(reply.questionId));
        if (star < 1 || star > 5) throw new SdkServer.ApiError(400, "star must be 1 to 5");
        if (reply.star != 0) throw new SdkServer.ApiError(409, "already rated");
        reply.star = star;
        return reply;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
