/*
 * Part of the Gitea stand-in: a stand-in for a Gitea server for local runs and tests.
 * The in-memory state from data.json (users, organisations, repositories, issues, pull requests, comments,
 * reviews, stars, notifications) with the git repositories, and the Gitea-shaped JSON of each.
 */
package com.alletix.ubgitea.stubs.gitea;

import static com.alletix.ubgitea.stubs.gitea.Http.obj;

import com.google.gson.*;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.*;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;

final class Store {
    /** ROOT_URL of the stand-in, with a trailing slash. */
    static volatile String appUrl = "https://gitea.example/";

    final String signedIn;
    final Map<String, JsonObject> users = new LinkedHashMap<>(), orgs = new LinkedHashMap<>();
    final Map<String, Repo> repos = new LinkedHashMap<>();
    final List<JsonObject> issues = new ArrayList<>(), notifications = new ArrayList<>();
    private long starSequence;

    static final class Repo {
        final long id;
        final String owner, name;
        final JsonObject meta;
        final Git git;
        /** Logins that starred the repository, each with when it did (higher is newer). */
        final Map<String, Long> stars = new LinkedHashMap<>();
        String refsKey, defaultBranch, updatedAt;

        Repo(long id, JsonObject meta, Git git) {
            this.id = id;
            this.owner = text(meta, "owner");
            this.name = text(meta, "name");
            this.meta = meta;
            this.git = git;
        }

        String fullName() {
            return owner + "/" + name;
        }

        /** Recomputes the default branch and the last push (the newest branch tip) whenever a branch moves. */
        synchronized Repo refresh() throws IOException {
            StringBuilder key = new StringBuilder();
            Instant latest = null;
            for (Ref r : git.branches()) key.append(r.getName()).append(r.getObjectId().name());
            if (key.toString().equals(refsKey)) return this;
            for (Ref r : git.branches()) latest = max(latest, Git.when(git.parse(r.getObjectId())));
            defaultBranch = git.defaultBranch();
            updatedAt = latest == null ? date(text(meta, "created_at")) : latest.atOffset(ZoneOffset.UTC).format(Git.RFC3339);
            refsKey = key.toString();
            return this;
        }
    }

    /** Loads the data file; serves cliRepos (owner/name to path) if any, else the data file's repositories. */
    Store(Path dataFile, Map<String, Path> cliRepos, Path checkout) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        signedIn = text(data, "signed_in");
        for (JsonElement e : array(data, "users")) users.put(key(text(e.getAsJsonObject(), "login")), e.getAsJsonObject());
        for (JsonElement e : array(data, "orgs")) orgs.put(key(text(e.getAsJsonObject(), "name")), e.getAsJsonObject());
        Map<String, Path> paths = new LinkedHashMap<>(cliRepos);
        Map<String, JsonObject> metas = new HashMap<>();
        for (JsonElement e : array(data, "repos")) {
            JsonObject m = e.getAsJsonObject();
            metas.put(key(text(m, "owner") + "/" + text(m, "name")), m);
            // "git": "." (or absent) is the checkout found from the working directory upward; else a path.
            if (cliRepos.isEmpty()) paths.put(text(m, "owner") + "/" + text(m, "name"), or(text(m, "git"), ".").equals(".") ? checkout : Path.of(text(m, "git")));
        }
        long nextId = 1000;
        for (var entry : paths.entrySet()) {
            String owner = entry.getKey().split("/")[0];
            JsonObject m = metas.getOrDefault(key(entry.getKey()), obj("owner", owner, "name", entry.getKey().split("/")[1]));
            if (!users.containsKey(key(owner)) && !orgs.containsKey(key(owner))) users.put(key(owner), obj("id", nextId++, "login", owner));
            Repo repo = new Repo(m.has("id") ? m.get("id").getAsLong() : nextId++, m, new Git(entry.getValue()));
            for (JsonElement s : array(m, "stars")) star(repo, s.getAsString());
            repos.put(key(repo.fullName()), repo);
        }
        for (JsonElement e : array(data, "issues")) if (repos.containsKey(key(text(e.getAsJsonObject(), "repo")))) issues.add(e.getAsJsonObject());
        for (JsonElement e : array(data, "notifications")) if (repos.containsKey(key(text(e.getAsJsonObject(), "repo")))) notifications.add(e.getAsJsonObject());
    }

    void star(Repo repo, String login) {
        repo.stars.put(key(login), ++starSequence);
    }

    // ---- helpers ----

    static String key(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    static String text(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonArray array(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static List<String> strings(JsonObject o, String name) {
        return array(o, name).asList().stream().map(JsonElement::getAsString).toList();
    }

    static boolean bool(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() && o.get(name).getAsBoolean();
    }

    static <T> T or(T value, T fallback) {
        return value != null ? value : fallback;
    }

    static Instant max(Instant a, Instant b) {
        return a == null || b.isAfter(a) ? b : a;
    }

    static String date(String text) {
        return text == null ? null : OffsetDateTime.parse(text).format(Git.RFC3339);
    }

    static Instant instant(String text) {
        return text == null ? Instant.EPOCH : OffsetDateTime.parse(text).toInstant();
    }

    Repo repo(String owner, String name) {
        return repos.get(key(owner + "/" + name));
    }

    List<JsonObject> orgsOf(String login) {
        return orgs.values().stream().filter(o -> strings(o, "members").stream().anyMatch(login::equalsIgnoreCase)).toList();
    }

    /** Repositories the user owns or reaches as an organisation member. */
    List<Repo> reposOf(String login) {
        Set<String> owners = new HashSet<>(Set.of(key(login)));
        orgsOf(login).forEach(o -> owners.add(key(text(o, "name"))));
        return repos.values().stream().filter(r -> owners.contains(key(r.owner))).toList();
    }

    /** The data file's user with this email (else full name or login); null if none. */
    String userFor(String name, String email) {
        for (JsonObject u : users.values()) if (email != null && email.equalsIgnoreCase(text(u, "email"))) return text(u, "login");
        for (JsonObject u : users.values()) if (name != null && (name.equalsIgnoreCase(text(u, "login")) || name.equals(text(u, "full_name")))) return text(u, "login");
        return null;
    }

    List<JsonObject> issuesOf(Repo repo) {
        return issues.stream().filter(i -> key(text(i, "repo")).equals(key(repo.fullName()))).toList();
    }

    JsonObject issue(Repo repo, String number) {
        return issuesOf(repo).stream().filter(i -> text(i, "number").equals(number)).findFirst().orElse(null);
    }

    static JsonObject pr(JsonObject issue) {
        JsonElement e = issue.get("pull_request");
        return e == null || e.isJsonNull() ? null : e.getAsJsonObject();
    }

    /** Gitea's one notification status: pinned, unread or read. */
    static String status(JsonObject n) {
        return bool(n, "pinned") ? "pinned" : bool(n, "unread") ? "unread" : "read";
    }

    static void setStatus(JsonObject n, String status) {
        n.addProperty("pinned", status.equals("pinned"));
        n.addProperty("unread", status.equals("unread"));
        n.addProperty("updated_at", Instant.now().atOffset(ZoneOffset.UTC).format(Git.RFC3339));
    }

    // ---- Gitea's JSON ----

    JsonElement userJson(String login) {
        JsonObject src = login == null ? null : users.getOrDefault(key(login), orgs.get(key(login)));
        if (src == null) return JsonNull.INSTANCE;
        String name = or(text(src, "login"), text(src, "name"));
        return obj("id", src.get("id").getAsLong(), "login", name, "full_name", or(text(src, "full_name"), ""), "email", or(text(src, "email"), ""),
                "html_url", appUrl + name, "created", or(date(text(src, "created")), "2026-01-01T00:00:00Z"), "username", name);
    }

    JsonObject orgJson(JsonObject o) {
        return obj("id", o.get("id").getAsLong(), "name", text(o, "name"), "full_name", or(text(o, "full_name"), ""),
                "description", or(text(o, "description"), ""), "username", text(o, "name"));
    }

    JsonObject repoJson(Repo r) throws IOException {
        r.refresh();
        String html = appUrl + r.fullName();
        long openIssues = issuesOf(r).stream().filter(i -> pr(i) == null && "open".equals(text(i, "state"))).count();
        // In this stub, mirror, archived, forks_count and watchers_count are fixed values, and
        // permissions always grant admin, push and pull. Gitea instead reports the repository's
        // real state and counts, and the rights of the user who asks.
        return obj("id", r.id, "owner", userJson(r.owner), "name", r.name, "full_name", r.fullName(), "description", or(text(r.meta, "description"), ""),
                "empty", r.git.branches().isEmpty(), "private", bool(r.meta, "private"), "fork", bool(r.meta, "fork"), "mirror", false,
                "language", or(text(r.meta, "language"), ""), "html_url", html, "url", appUrl + "api/v1/repos/" + r.fullName(), "clone_url", html + ".git",
                "stars_count", r.stars.size(), "forks_count", 0, "watchers_count", 1, "open_issues_count", openIssues,
                "open_pr_counter", issuesOf(r).stream().filter(i -> pr(i) != null && "open".equals(text(i, "state"))).count(),
                "default_branch", r.defaultBranch, "archived", false, "created_at", or(date(text(r.meta, "created_at")), r.updatedAt), "updated_at", r.updatedAt,
                "permissions", obj("admin", true, "push", true, "pull", true));
    }

    String issueHtml(Repo r, JsonObject i) {
        return appUrl + r.fullName() + (pr(i) != null ? "/pulls/" : "/issues/") + text(i, "number");
    }

    JsonObject issueJson(Repo r, JsonObject i) {
        List<JsonElement> assignees = strings(i, "assignees").stream().map(this::userJson).toList();
        JsonObject pr = pr(i);
        // This stub always sends a null milestone and is_locked false. Each label is only a name:
        // its id is derived from the name's hash and its colour is fixed. Gitea returns the stored
        // label with its own id and colour.
        return obj("id", r.id * 1000 + i.get("number").getAsLong(), "url", appUrl + "api/v1/repos/" + r.fullName() + "/issues/" + text(i, "number"),
                "html_url", issueHtml(r, i), "number", i.get("number").getAsLong(), "user", userJson(text(i, "user")), "title", text(i, "title"),
                "body", or(text(i, "body"), ""), "labels", strings(i, "labels").stream().map(l -> obj("id", Math.abs(l.hashCode()), "name", l, "color", "cccccc")).toList(),
                "milestone", null, "assignee", assignees.isEmpty() ? null : assignees.get(0), "assignees", assignees.isEmpty() ? null : assignees,
                "state", text(i, "state"), "is_locked", false, "comments", array(i, "comments").size(), "created_at", date(text(i, "created_at")),
                "updated_at", date(text(i, "updated_at")), "closed_at", date(text(i, "closed_at")),
                "pull_request", pr == null ? null : obj("merged", bool(pr, "merged"), "merged_at", date(text(pr, "merged_at")), "draft", bool(pr, "draft"), "html_url", issueHtml(r, i)),
                "repository", obj("id", r.id, "name", r.name, "owner", r.owner, "full_name", r.fullName()));
    }

    /** A pull request; base and head resolve to the branch commits when they exist, else the default branch. */
    JsonObject pullJson(Repo r, JsonObject i) throws IOException {
        JsonObject issue = issueJson(r, i), pr = pr(i), out = new JsonObject();
        RevCommit base = or(r.git.commit(text(pr, "base")), r.git.commit(r.refresh().defaultBranch)), head = or(r.git.commit(text(pr, "head")), base);
        boolean merged = bool(pr, "merged");
        for (String k : List.of("id", "number", "user", "title", "body", "labels", "milestone", "assignee", "assignees", "state", "is_locked", "comments")) out.add(k, issue.get(k));
        String html = issue.get("html_url").getAsString();
        // Here mergeable is copied from the data file rather than worked out from the branches, as
        // Gitea does. merge_commit_sha of a merged pull request is the current tip of its base
        // branch, not a recorded merge commit.
        return Http.merge(out, obj("url", html, "html_url", html, "requested_reviewers", strings(pr, "requested_reviewers").stream().map(this::userJson).toList(), "mergeable", bool(pr, "mergeable"),
                "merged", merged, "merged_at", date(text(pr, "merged_at")), "merge_commit_sha", merged && base != null ? base.name() : null,
                "merged_by", merged ? userJson(text(pr, "merged_by")) : null, "draft", bool(pr, "draft"),
                "base", obj("ref", text(pr, "base"), "sha", base == null ? "" : base.name(), "repo_id", r.id),
                "head", obj("ref", text(pr, "head"), "sha", head == null ? "" : head.name(), "repo_id", r.id), "created_at", issue.get("created_at"), "updated_at", issue.get("updated_at"), "closed_at", issue.get("closed_at")));
    }

    JsonObject commentJson(Repo r, JsonObject issue, JsonObject c) {
        String html = issueHtml(r, issue);
        return obj("id", c.get("id").getAsLong(), "html_url", html + "#issuecomment-" + text(c, "id"), "pull_request_url", pr(issue) != null ? html : "",
                "issue_url", pr(issue) != null ? "" : html, "user", userJson(text(c, "user")), "body", or(text(c, "body"), ""),
                "created_at", date(text(c, "created_at")), "updated_at", date(or(text(c, "updated_at"), text(c, "created_at"))));
    }

    JsonObject reviewJson(Repo r, JsonObject issue, JsonObject v) throws IOException {
        RevCommit head = or(r.git.commit(text(pr(issue), "head")), r.git.commit(r.refresh().defaultBranch));
        // In this stub, stale and dismissed are always false. commit_id is the head branch's
        // current tip, or the default branch's tip, at the time of the request. Gitea keeps the
        // commit that was reviewed when the review was submitted.
        return obj("id", v.get("id").getAsLong(), "user", userJson(text(v, "user")), "state", text(v, "state"), "body", or(text(v, "body"), ""),
                "commit_id", head == null ? "" : head.name(), "stale", false, "dismissed", false, "submitted_at", date(text(v, "submitted_at")),
                "html_url", issueHtml(r, issue) + "#issuecomment-" + text(v, "id"), "pull_request_url", issueHtml(r, issue));
    }

    /** A notification thread; its subject (title, state, urls) comes from the issue, pull request, commit or repository. */
    JsonObject notificationJson(JsonObject n) throws IOException {
        Repo r = repos.get(key(text(n, "repo")));
        String type = text(n, "subject_type"), api = appUrl + "api/v1/repos/" + r.fullName();
        String title = r.fullName(), url = api, html = appUrl + r.fullName(), state = "";
        if (type.equals("Issue") || type.equals("Pull")) {
            JsonObject i = issue(r, text(n, "number"));
            title = text(i, "title");
            url = api + (type.equals("Pull") ? "/pulls/" : "/issues/") + text(i, "number");
            html = issueHtml(r, i);
            state = bool(pr(i), "merged") ? "merged" : text(i, "state");
        } else if (type.equals("Commit")) {
            RevCommit c = r.git.commit(or(text(n, "commit"), r.refresh().defaultBranch));
            title = c == null ? title : c.getShortMessage();
            url = c == null ? url : api + "/git/commits/" + c.name();
            html = c == null ? html : html + "/commit/" + c.name();
        }
        return obj("id", n.get("id").getAsLong(), "repository", repoJson(r), "subject", obj("title", title, "url", url, "html_url", html, "type", type, "state", state),
                "unread", bool(n, "unread"), "pinned", bool(n, "pinned"), "updated_at", date(text(n, "updated_at")), "url", appUrl + "api/v1/notifications/threads/" + text(n, "id"));
    }
}
