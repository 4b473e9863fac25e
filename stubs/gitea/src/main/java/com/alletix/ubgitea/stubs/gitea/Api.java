/*
 * Part of the Gitea stand-in: a stand-in for a Gitea server for local runs and tests.
 * The routes: sign-in, Gitea's /api/v1 endpoints the app calls, raw files, the app update files, activity feeds.
 */
package com.alletix.ubgitea.stubs.gitea;

import static com.alletix.ubgitea.stubs.gitea.Http.obj;
import static com.alletix.ubgitea.stubs.gitea.Store.or;
import static com.alletix.ubgitea.stubs.gitea.Store.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.*;
import java.util.function.Predicate;
import org.eclipse.jgit.lib.*;
import org.eclipse.jgit.revwalk.RevCommit;

final class Api {
    final Store store;
    final Auth auth;
    final Path versionJson;
    final Path apk;
    final boolean log;
    volatile String versionOverride;

    Api(Store store, Auth auth, Path versionJson, Path apk, boolean log) {
        this.store = store;
        this.auth = auth;
        this.versionJson = versionJson;
        this.apk = apk;
        this.log = log;
    }

    void handle(HttpExchange ex) {
        Http.Request rq = new Http.Request(ex);
        try {
            try {
                synchronized (store) {
                    route(rq, rq.segments);
                }
            } catch (Http.Failure e) {
                JsonObject body = e.oauthError != null ? obj("error", e.oauthError, "error_description", e.getMessage())
                        : obj("message", e.getMessage(), "url", Store.appUrl + "api/swagger");
                Http.json(ex, e.status, body);
            } catch (RuntimeException e) {
                e.printStackTrace();
                Http.json(ex, 500, obj("message", e.toString()));
            }
            if (log) System.out.println(rq.method + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
        } catch (IOException e) {
            ex.close();
        }
    }

    private static void reply(Http.Request rq, String type, byte[] body) throws IOException {
        Http.send(rq.ex, 200, type, body, false);
    }

    private void route(Http.Request rq, List<String> s) throws IOException {
        String path = String.join("/", s);
        if (path.equals("login/oauth/authorize")) {
            auth.authorize(rq);
        } else if (path.equals("login/oauth/access_token")) {
            auth.token(rq);
        } else if (path.matches("(releases/mobile-app|mobile/app)/raw/branch/apk/(version\\.json|app\\.apk)")) {
            rq.ex.getResponseHeaders().set("Cache-Control", "no-cache");
            String override = versionOverride;
            if (path.endsWith("app.apk")) reply(rq, "application/vnd.android.package-archive", Files.readAllBytes(apk));
            else reply(rq, "text/plain; charset=utf-8", override != null ? override.getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(versionJson));
        } else if (path.equals("api/v1/version")) {
            // A fixed version string, where Gitea reports the version it actually runs.
            Http.json(rq.ex, 200, obj("version", "1.23.0+standin"));
        } else if (path.startsWith("api/v1/")) {
            api(rq, s.subList(2, s.size()));
        } else {
            throw Http.notFound("page not found");
        }
    }

    private static String rest(List<String> s, int from) {
        return from >= s.size() ? "" : String.join("/", s.subList(from, s.size()));
    }

    // ---- /api/v1 ----

    private void api(Http.Request rq, List<String> s) throws IOException {
        Auth.Token token = auth.check(rq);
        String me = token.login(), first = s.get(0), second = s.size() > 1 ? s.get(1) : "";
        // Gitea also accepts writes such as new issues, comments and edits; this stub answers all
        // of those with 405.
        boolean write = !rq.method.equals("GET") && !rq.method.equals("HEAD");
        // Reads everywhere; writes only to stars and notifications.
        if (write && !(first.equals("user") && second.equals("starred")) && !first.equals("notifications")) throw new Http.Failure(405, "method not allowed");
        switch (first) {
            case "user" -> {
                Auth.require(token, write, "user");
                if (second.equals("orgs")) Auth.require(token, write, "organization");
                if (second.equals("repos") || second.equals("starred")) Auth.require(token, write, "repository");
                user(rq, s, me);
            }
            case "users" -> {
                Auth.require(token, write, "user");
                JsonObject u = store.users.get(Store.key(second));
                // Only the activity feed is served under users/{name}. Gitea also answers
                // users/{name} itself and other sub-paths, which get this 404 here.
                if (u == null || !rest(s, 2).equals("activities/feeds")) throw Http.notFound("user does not exist [name: " + second + "]");
                // The user's actions, and (unless only-performed-by) all in the user's and their organisations' repositories.
                String login = text(u, "login");
                Set<String> mine = new HashSet<>(store.reposOf(login).stream().map(Store.Repo::fullName).toList());
                boolean onlyBy = rq.flag("only-performed-by", false);
                feed(rq, e -> e.actor.equalsIgnoreCase(login) || !onlyBy && mine.contains(e.repo.fullName()));
            }
            case "orgs" -> {
                Auth.require(token, write, "organization");
                JsonObject org = store.orgs.get(Store.key(second));
                if (org == null) throw Http.notFound("org does not exist [name: " + second + "]");
                String name = text(org, "name");
                if (rest(s, 2).equals("repos")) repoList(rq, store.repos.values().stream().filter(r -> r.owner.equalsIgnoreCase(name)).toList());
                else if (rest(s, 2).equals("activities/feeds")) feed(rq, e -> e.repo.owner.equalsIgnoreCase(name));
                else throw Http.notFound("not found");
            }
            case "notifications" -> {
                Auth.require(token, write, "notification");
                notifications(rq, s.subList(1, s.size()), me);
            }
            case "repos" -> {
                if (rest(s, 1).equals("issues/search")) {
                    Auth.require(token, write, "issue");
                    searchIssues(rq, me);
                    return;
                }
                Store.Repo repo = s.size() < 3 ? null : store.repo(second, s.get(2));
                if (repo == null || Store.bool(repo.meta, "private") && !store.reposOf(me).contains(repo)) {
                    throw Http.notFound("repository does not exist [user: " + second + ", name: " + rest(s, 2) + "]");
                }
                Auth.require(token, write, rest(s, 3).startsWith("issues") ? "issue" : "repository");
                repo(rq, repo, s.subList(3, s.size()));
            }
            default -> throw Http.notFound("not found");
        }
    }

    private void user(Http.Request rq, List<String> s, String me) throws IOException {
        String what = rest(s, 1);
        if (what.isEmpty()) {
            Http.json(rq.ex, 200, store.userJson(me));
        } else if (what.equals("repos")) {
            repoList(rq, store.reposOf(me));
        } else if (what.equals("orgs")) {
            paged(rq, store.orgsOf(me).stream().map(store::orgJson).toList());
        } else if (what.equals("starred")) {
            List<Store.Repo> starred = new ArrayList<>(store.repos.values().stream().filter(r -> r.stars.containsKey(Store.key(me))).toList());
            starred.sort(Comparator.comparingLong((Store.Repo r) -> r.stars.get(Store.key(me))).reversed());
            List<JsonObject> out = new ArrayList<>();
            for (Store.Repo r : starred) out.add(store.repoJson(r));
            paged(rq, out);
        } else if (s.size() == 4 && s.get(1).equals("starred")) {
            Store.Repo repo = store.repo(s.get(2), s.get(3));
            if (repo == null) throw Http.notFound("repository does not exist [user: " + s.get(2) + ", name: " + s.get(3) + "]");
            boolean starred = repo.stars.containsKey(Store.key(me));
            switch (rq.method) {
                case "GET" -> {
                    if (!starred) throw Http.notFound("not starred");
                }
                case "PUT" -> {
                    if (!starred) store.star(repo, me);
                }
                case "DELETE" -> repo.stars.remove(Store.key(me));
                default -> throw new Http.Failure(405, "method not allowed");
            }
            Http.send(rq.ex, 204, null, null, false);
        } else {
            throw Http.notFound("not found");
        }
    }

    /** Repositories sorted by sort=alpha|created|updated and order=asc|desc (default alpha, asc). */
    private void repoList(Http.Request rq, List<Store.Repo> repos) throws IOException {
        List<JsonObject> json = new ArrayList<>();
        for (Store.Repo r : repos) json.add(store.repoJson(r));
        String sort = or(rq.param("sort"), "alpha");
        Comparator<JsonObject> by = sort.equals("created") || sort.equals("updated") ? Comparator.comparing(j -> Store.instant(j.get(sort + "_at").getAsString()))
                : Comparator.comparing(j -> j.get("full_name").getAsString().toLowerCase(Locale.ROOT));
        json.sort("desc".equals(rq.param("order")) ? by.reversed() : by);
        paged(rq, json);
    }

    private static void paged(Http.Request rq, List<JsonObject> all) throws IOException {
        Http.paged(rq, all);
    }

    // ---- issues and pull requests ----

    /** Gitea's filters: state (default open; closed, all), type issues|pulls, and in a search the doer's part. */
    private boolean matches(Http.Request rq, JsonObject i, String me) {
        JsonObject pr = Store.pr(i);
        String state = or(rq.param("state"), "open"), type = rq.param("type");
        // Gitea's other issue filters, such as q, labels, milestones, mentioned, since and before,
        // are ignored here and narrow nothing.
        return (state.equals("all") || state.equals(text(i, "state"))) && !("issues".equals(type) && pr != null) && !("pulls".equals(type) && pr == null)
                && (me == null || (!rq.flag("assigned", false) || Store.strings(i, "assignees").stream().anyMatch(me::equalsIgnoreCase))
                && (!rq.flag("created", false) || me.equalsIgnoreCase(text(i, "user")))
                && (!rq.flag("review_requested", false) || pr != null && Store.strings(pr, "requested_reviewers").stream().anyMatch(me::equalsIgnoreCase)));
    }

    /** GET repos/issues/search: in the repositories the user can see (owner=... narrows), last updated first. */
    private void searchIssues(Http.Request rq, String me) throws IOException {
        String owner = rq.param("owner");
        List<JsonObject> hits = new ArrayList<>();
        for (Store.Repo r : store.repos.values()) {
            if (Store.bool(r.meta, "private") && !store.reposOf(me).contains(r) || owner != null && !owner.isBlank() && !r.owner.equalsIgnoreCase(owner)) continue;
            for (JsonObject i : store.issuesOf(r)) if (matches(rq, i, me)) hits.add(store.issueJson(r, i));
        }
        hits.sort(Comparator.comparing((JsonObject h) -> Store.instant(h.get("updated_at").getAsString())).reversed());
        paged(rq, hits);
    }

    /** A repository's issues (or only its pull requests) that match, newest first. */
    private List<JsonObject> repoIssues(Http.Request rq, Store.Repo repo, boolean pullsOnly) {
        List<JsonObject> out = new ArrayList<>(store.issuesOf(repo).stream().filter(i -> matches(rq, i, null) && (!pullsOnly || Store.pr(i) != null)).toList());
        out.sort(Comparator.comparing((JsonObject i) -> Store.instant(text(i, "created_at"))).reversed());
        return out;
    }

    private JsonObject issueOr404(Store.Repo repo, String number, boolean pull) {
        JsonObject i = number.matches("\\d{1,18}") ? store.issue(repo, Long.toString(Long.parseLong(number))) : null;
        if (i == null || pull && Store.pr(i) == null) throw Http.notFound((pull ? "pull request" : "issue") + " does not exist [repo: " + repo.fullName() + ", index: " + number + "]");
        return i;
    }

    // ---- repositories ----

    private void repo(Http.Request rq, Store.Repo repo, List<String> s) throws IOException {
        Git git = repo.git;
        String area = s.isEmpty() ? "" : s.get(0), n = s.size() > 1 ? s.get(1) : "", rest = rest(s, 1);
        List<JsonObject> out = new ArrayList<>();
        switch (area) {
            case "" -> Http.json(rq.ex, 200, store.repoJson(repo));
            case "branches" -> {
                String def = repo.refresh().defaultBranch;
                for (var ref : git.branches()) out.add(branchJson(repo, Repository.shortenRefName(ref.getName()), git.parse(ref.getObjectId())));
                // The default branch first, then the latest commit, then by name.
                out.sort(Comparator.comparing((JsonObject b) -> !b.get("name").getAsString().equals(def))
                        .thenComparing(b -> Store.instant(b.getAsJsonObject("commit").get("timestamp").getAsString()), Comparator.reverseOrder())
                        .thenComparing(b -> b.get("name").getAsString()));
                paged(rq, out);
            }
            case "tags" -> {
                for (Git.Tag t : git.tags()) {
                    // Gitea's tag objects also carry zipball_url and tarball_url, which this stub
                    // leaves out.
                    out.add(obj("name", t.name(), "message", t.tag() != null ? t.tag().getFullMessage() : t.commit().getFullMessage(), "id", t.id().name(),
                            "commit", obj("url", api(repo) + "/git/commits/" + t.commit().name(), "sha", t.commit().name(), "created", Git.date(t.commit().getCommitterIdent()))));
                }
                paged(rq, out);
            }
            case "commits" -> commits(rq, repo);
            case "git" -> gitObjects(rq, repo, n, rest(s, 2));
            case "contents" -> contents(rq, repo, Git.trimSlashes(rest));
            // media serves the stored blob just as raw does. Gitea's media endpoint instead
            // returns the LFS object behind an LFS pointer file.
            case "raw", "media" -> raw(rq, repo, at(repo, rq.param("ref")).commit, rest);
            case "issues" -> {
                if (s.size() == 1) paged(rq, repoIssues(rq, repo, false).stream().map(i -> store.issueJson(repo, i)).toList());
                else if (s.size() == 2) Http.json(rq.ex, 200, store.issueJson(repo, issueOr404(repo, n, false)));
                else if (rest(s, 2).equals("comments")) {
                    JsonObject issue = issueOr404(repo, n, false);
                    paged(rq, Store.array(issue, "comments").asList().stream().map(c -> store.commentJson(repo, issue, c.getAsJsonObject())).toList());
                } else throw Http.notFound("not found");
            }
            case "pulls" -> {
                if (s.size() == 1) {
                    for (JsonObject i : repoIssues(rq, repo, true)) out.add(store.pullJson(repo, i));
                    paged(rq, out);
                } else if (s.size() == 2) {
                    Http.json(rq.ex, 200, store.pullJson(repo, issueOr404(repo, n, true)));
                } else if (rest(s, 2).equals("reviews")) {
                    JsonObject pr = issueOr404(repo, n, true);
                    for (JsonElement v : Store.array(pr, "reviews")) out.add(store.reviewJson(repo, pr, v.getAsJsonObject()));
                    paged(rq, out);
                } else throw Http.notFound("not found");
            }
            case "activities" -> {
                if (!rest.equals("feeds")) throw Http.notFound("not found");
                feed(rq, e -> e.repo == repo);
            }
            default -> throw Http.notFound("not found");
        }
    }

    private static String api(Store.Repo r) {
        return Store.appUrl + "api/v1/repos/" + r.fullName();
    }

    private JsonObject branchJson(Store.Repo r, String name, RevCommit c) {
        boolean isProtected = Store.strings(r.meta, "protected_branches").contains(name);
        // Here user_can_push follows only the protected list, while Gitea also weighs the user's
        // rights and the protection's push allow lists. Verification stays null, where Gitea fills
        // in the signature check.
        return obj("name", name, "commit", obj("id", c.name(), "message", c.getFullMessage(), "url", Store.appUrl + r.fullName() + "/commit/" + c.name(),
                        "author", person(c.getAuthorIdent(), "username"), "committer", person(c.getCommitterIdent(), "username"), "verification", null,
                        "timestamp", Git.date(c.getCommitterIdent())),
                "protected", isProtected, "user_can_push", !isProtected);
    }

    /** {name, email} and "date" or the matching user's "username". */
    private JsonObject person(PersonIdent p, String extra) {
        return obj("name", p.getName(), "email", p.getEmailAddress(), extra, extra.equals("date") ? Git.date(p) : or(store.userFor(p.getName(), p.getEmailAddress()), ""));
    }

    private JsonObject commitJson(Store.Repo r, RevCommit c, boolean stat, boolean files) throws IOException {
        List<JsonObject> parents = new ArrayList<>();
        for (RevCommit p : c.getParents()) parents.add(obj("url", api(r) + "/git/commits/" + p.name(), "sha", p.name()));
        List<Git.Change> changes = stat || files ? r.git.changes(c) : List.of();
        int add = changes.stream().mapToInt(Git.Change::additions).sum(), del = changes.stream().mapToInt(Git.Change::deletions).sum();
        PersonIdent a = c.getAuthorIdent(), m = c.getCommitterIdent();
        String url = api(r) + "/git/commits/" + c.name();
        // Gitea's commit also holds a verification object, sent by default and controlled by a
        // verification parameter. This stub neither builds that object nor reads the parameter.
        return obj("url", url, "sha", c.name(), "created", Git.date(m), "html_url", Store.appUrl + r.fullName() + "/commit/" + c.name(),
                "commit", obj("url", url, "author", person(a, "date"), "committer", person(m, "date"), "message", c.getFullMessage(),
                        "tree", obj("url", api(r) + "/git/trees/" + c.getTree().name(), "sha", c.getTree().name())),
                "author", store.userJson(store.userFor(a.getName(), a.getEmailAddress())),
                "committer", store.userJson(store.userFor(m.getName(), m.getEmailAddress())), "parents", parents,
                // previous_filename is not in Gitea's {filename, status}; the app reads it.
                "files", !files ? null : changes.stream().map(ch -> obj("filename", ch.path(), "status", ch.status(), "previous_filename", ch.oldPath())).toList(),
                "stats", stat ? obj("total", add + del, "additions", add, "deletions", del) : null);
    }

    /** GET commits?sha&path&page&limit&stat&files, with X-Total-Count and (as Gitea sends it here) X-HasMore. */
    private void commits(Http.Request rq, Store.Repo repo) throws IOException {
        String sha = or(rq.param("sha"), "").isBlank() ? repo.refresh().defaultBranch : rq.param("sha");
        RevCommit start = repo.git.commit(sha);
        if (start == null) throw Http.notFound("sha not found [" + sha + "]");
        // X-Total-Count counts at most the 100,000 commits this log returns, where Gitea reports
        // the full count.
        List<RevCommit> all = repo.git.log(start, rq.param("path"), 100_000, false);
        Http.Paging paging = Http.Paging.of(rq);
        List<JsonObject> out = new ArrayList<>();
        for (RevCommit c : paging.slice(all)) out.add(commitJson(repo, repo.git.parse(c), rq.flag("stat", true), rq.flag("files", true)));
        rq.ex.getResponseHeaders().set("X-Total-Count", "" + all.size());
        rq.ex.getResponseHeaders().set("X-HasMore", "" + ((long) paging.page() * paging.limit() < all.size()));
        Http.json(rq.ex, 200, out);
    }

    /** git/commits/{sha}[.diff|.patch] and git/trees/{sha}?page&per_page&recursive. */
    private void gitObjects(Http.Request rq, Store.Repo repo, String kind, String id) throws IOException {
        Git git = repo.git;
        if (kind.equals("commits")) {
            String format = id.matches(".*\\.(diff|patch)") ? id.substring(id.lastIndexOf('.') + 1) : null;
            RevCommit c = git.commit(format == null ? id : id.substring(0, id.lastIndexOf('.')));
            if (c == null) throw Http.notFound("object does not exist [id: " + id + ", rel_path: ]");
            if (format == null) Http.json(rq.ex, 200, commitJson(repo, c, rq.flag("stat", true), rq.flag("files", true)));
            else reply(rq, "text/plain;charset=utf-8", (format.equals("diff") ? git.diff(c) : git.patch(c)).getBytes(StandardCharsets.UTF_8));
        } else if (kind.equals("trees")) {
            ObjectId tree = git.treeOf(id);
            if (tree == null) throw new Http.Failure(400, "sha not found [" + id + "]");
            List<Git.Entry> entries = git.list(tree, "", rq.flag("recursive", false));
            int perPage = rq.intParam("per_page", 1000), page = Math.max(1, rq.intParam("page", 1));
            perPage = perPage <= 0 || perPage > 1000 ? 1000 : perPage;
            int from = (int) Math.min(entries.size(), (long) perPage * (page - 1)), to = Math.min(entries.size(), from + perPage);
            List<JsonObject> list = new ArrayList<>();
            for (Git.Entry e : entries.subList(from, to)) {
                String type = e.gitType();
                list.add(obj("path", e.path(), "mode", Integer.toOctalString(e.mode().getBits()), "type", type, "size", type.equals("blob") ? git.size(e.id()) : 0,
                        "sha", e.id().name(), "url", type.equals("commit") ? null : api(repo) + "/git/" + type + "s/" + e.id().name()));
            }
            Http.json(rq.ex, 200, obj("sha", tree.name(), "url", api(repo) + "/git/trees/" + tree.name(), "tree", list, "truncated", to < entries.size(),
                    "page", page, "total_count", entries.size()));
        } else {
            throw Http.notFound("not found");
        }
    }

    private record At(String ref, String kind, RevCommit commit) {
    }

    /** The ref (the default branch when absent) as branch, tag or commit; 404 if unknown. */
    private At at(Store.Repo repo, String ref) throws IOException {
        if (ref == null || ref.isBlank()) ref = repo.refresh().defaultBranch;
        RevCommit c = repo.git.commit(ref);
        if (c == null) throw Http.notFound("object does not exist [id: " + ref + ", rel_path: ]");
        return new At(ref, repo.git.isBranch(ref) ? "branch" : repo.git.isTag(ref) ? "tag" : "commit", c);
    }

    /** GET contents[/path]?ref: a directory as a list, else one object (files with base64 content). */
    private void contents(Http.Request rq, Store.Repo repo, String path) throws IOException {
        At at = at(repo, rq.param("ref"));
        Git.Entry entry = repo.git.find(at.commit, path);
        if (entry == null) throw Http.notFound("object does not exist [id: , rel_path: " + path + "]");
        if (entry.mode() != FileMode.TREE) {
            Http.json(rq.ex, 200, contentJson(repo, at, entry, true));
            return;
        }
        List<JsonObject> out = new ArrayList<>();
        for (Git.Entry child : repo.git.list(entry.id(), entry.path(), false)) out.add(contentJson(repo, at, child, false));
        Http.json(rq.ex, 200, out);
    }

    private JsonObject contentJson(Store.Repo repo, At at, Git.Entry e, boolean single) throws IOException {
        Git git = repo.git;
        String type = e.type(), ref = "?ref=" + Http.encode(at.ref), path = Http.encodePath(e.path());
        boolean content = single && type.equals("file");
        // Gitea's contents entries also carry a _links object with self, git and html links, which
        // this stub leaves out.
        return obj("name", e.name(), "path", e.path(), "sha", e.id().name(),
                "last_commit_sha", single ? git.log(at.commit, e.path(), 1, false).stream().map(RevCommit::name).findFirst().orElse("") : null,
                "type", type, "size", type.equals("file") || type.equals("symlink") ? git.size(e.id()) : 0, "encoding", content ? "base64" : null,
                "content", content ? Base64.getEncoder().encodeToString(git.bytes(e.id())) : null,
                "target", type.equals("symlink") ? new String(git.bytes(e.id()), StandardCharsets.UTF_8) : null,
                "url", api(repo) + "/contents/" + path + ref, "html_url", Store.appUrl + repo.fullName() + "/src/" + at.kind + "/" + Http.encodePath(at.ref) + "/" + path,
                "git_url", type.equals("submodule") ? null : api(repo) + "/git/" + (type.equals("dir") ? "trees/" : "blobs/") + e.id().name(),
                // Gitea's download_url is its web raw URL; here the API raw URL (token needed).
                "download_url", type.equals("file") ? api(repo) + "/raw/" + path + ref : null,
                "submodule_git_url", null);
    }

    private void raw(Http.Request rq, Store.Repo repo, RevCommit commit, String path) throws IOException {
        Git.Entry e = repo.git.find(commit, path);
        if (e == null || e.mode() == FileMode.TREE || e.mode() == FileMode.GITLINK) throw Http.notFound("object does not exist [id: , rel_path: " + path + "]");
        byte[] bytes = repo.git.bytes(e.id());
        // The content type comes only from a null-byte test over the first 8000 bytes, giving
        // text/plain or octet-stream. Gitea sniffs further and serves images, for example, with an
        // image type.
        boolean binary = false;
        for (int i = 0; i < Math.min(bytes.length, 8000); i++) binary |= bytes[i] == 0;
        rq.ex.getResponseHeaders().set("ETag", "\"" + e.id().name() + "\"");
        reply(rq, binary ? "application/octet-stream" : "text/plain; charset=utf-8", bytes);
    }

    // ---- notifications ----

    private void notifications(Http.Request rq, List<String> s, String me) throws IOException {
        List<JsonObject> mine = new ArrayList<>(store.notifications.stream().filter(n -> me.equalsIgnoreCase(text(n, "user"))).toList());
        mine.sort(Comparator.comparing((JsonObject n) -> Store.instant(text(n, "updated_at"))).reversed());
        Set<String> statuses = new HashSet<>(rq.query.getOrDefault("status-types", List.of()));
        String to = or(rq.param("to-status"), "read");
        if (rest(s, 0).equals("new") && rq.method.equals("GET")) {
            Http.json(rq.ex, 200, obj("new", mine.stream().filter(n -> Store.status(n).equals("unread")).count()));
        } else if (s.size() == 2 && s.get(0).equals("threads")) {
            JsonObject n = mine.stream().filter(x -> text(x, "id").equals(s.get(1))).findFirst().orElseThrow(() -> Http.notFound("notification does not exist [id: " + s.get(1) + "]"));
            if (rq.method.equals("PATCH")) Store.setStatus(n, to);
            else if (!rq.method.equals("GET")) throw new Http.Failure(405, "method not allowed");
            // Gitea answers a PATCH with 205 Reset Content and the thread as its body.
            Http.json(rq.ex, rq.method.equals("PATCH") ? 205 : 200, store.notificationJson(n));
        } else if (!s.isEmpty()) {
            throw Http.notFound("not found");
        } else if (rq.method.equals("GET")) {
            // status-types (repeatable) decides; without it all=true means every status, else unread and pinned.
            if (statuses.isEmpty()) statuses = rq.flag("all", false) ? Set.of("unread", "read", "pinned") : Set.of("unread", "pinned");
            // Gitea's since, before and subject-type filters on this list are ignored here.
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject n : mine) if (statuses.contains(Store.status(n))) out.add(store.notificationJson(n));
            paged(rq, out);
        } else {
            // PUT/PATCH: those with status-types (default unread) updated up to last_read_at (default now) get to-status (default read).
            if (statuses.isEmpty()) statuses = Set.of("unread");
            Instant lastRead = rq.param("last_read_at") == null ? Instant.now() : Store.instant(rq.param("last_read_at"));
            List<JsonObject> changed = new ArrayList<>();
            for (JsonObject n : mine) {
                if (!statuses.contains(Store.status(n)) || Store.instant(text(n, "updated_at")).isAfter(lastRead)) continue;
                Store.setStatus(n, to);
                changed.add(store.notificationJson(n));
            }
            Http.json(rq.ex, 205, changed);
        }
    }

    // ---- activity feeds ----

    /** One feed action as Gitea records it. */
    record Event(String key, String op, String actor, Store.Repo repo, String ref, String content, Instant created) {
    }

    /** The public repositories' events that pass the filter, on ?date=yyyy-MM-dd (UTC) if given, newest first. */
    private void feed(Http.Request rq, Predicate<Event> filter) throws IOException {
        List<Event> events = new ArrayList<>();
        // Private repositories' actions are left out for every viewer. Gitea shows them, flagged
        // is_private, to users who may see the repository.
        for (Store.Repo r : store.repos.values()) if (!Store.bool(r.meta, "private")) events.addAll(events(r).stream().filter(filter).toList());
        if (!or(rq.param("date"), "").isBlank()) {
            Instant from = LocalDate.parse(rq.param("date").trim()).atStartOfDay(ZoneOffset.UTC).toInstant();
            events.removeIf(e -> e.created.isBefore(from) || !e.created.isBefore(from.plusSeconds(86400)));
        }
        events.sort(Comparator.comparing(Event::created).thenComparing(e -> id(e.key)).reversed());
        List<JsonObject> out = new ArrayList<>();
        for (Event e : events) {
            JsonObject actor = store.userJson(e.actor).getAsJsonObject();
            // comment_id stays 0 and comment stays null even on comment actions, which Gitea links
            // to their comment.
            out.add(obj("id", id(e.key), "act_user_id", actor.get("id"), "act_user", actor, "op_type", e.op, "content", e.content, "repo_id", e.repo.id,
                    "repo", store.repoJson(e.repo), "comment_id", 0, "comment", null, "ref_name", e.ref, "is_private", false,
                    "created", e.created.atOffset(ZoneOffset.UTC).format(Git.RFC3339)));
        }
        paged(rq, out);
    }

    /** A stable positive id from an event key. */
    private static long id(String key) {
        // Gitea's action ids grow as actions are stored, but these come from a hash of the key, so
        // a larger id need not mean a later event.
        return (key.hashCode() & 0xffffffffL) + 1;
    }

    /**
     * A repository's actions: create_repo; commit_repo from each branch's own first-parent commits (one committer's commits
     * under an hour apart make one push, by the matching data-file user, else the signed-in user); push_tag; and the data
     * file's issue and pull request events with Gitea's "index|text" content.
     */
    private List<Event> events(Store.Repo r) throws IOException {
        List<Event> out = new ArrayList<>();
        String def = r.refresh().defaultBranch, name = r.fullName();
        List<String> branches = new ArrayList<>(r.git.branches().stream().map(ref -> Repository.shortenRefName(ref.getName())).toList());
        branches.sort(Comparator.comparing((String b) -> !b.equals(def)).thenComparing(b -> b));
        Set<ObjectId> seen = new HashSet<>();
        Instant earliest = Instant.now();
        for (String branch : branches) {
            List<RevCommit> own = new ArrayList<>();
            for (RevCommit c : r.git.log(r.git.commit(branch), null, 500, true)) {
                if (!seen.add(c.copy())) break;
                own.add(c);
            }
            for (int i = 0, j = 1; i < own.size(); i = j++) {
                while (j < own.size() && own.get(j).getCommitterIdent().getEmailAddress().equals(own.get(i).getCommitterIdent().getEmailAddress())
                        && Git.when(own.get(j - 1)).getEpochSecond() - Git.when(own.get(j)).getEpochSecond() <= 3600) j++;
                List<RevCommit> push = own.subList(i, j);
                RevCommit head = push.get(0), oldest = push.get(push.size() - 1);
                String compare = oldest.getParentCount() == 0 ? "" : name + "/compare/" + oldest.getParent(0).name() + "..." + head.name();
                out.add(new Event(name + "/push/" + head.name(), "commit_repo", actor(head.getCommitterIdent()), r, "refs/heads/" + branch,
                        Http.GSON.toJson(obj("Commits", push.subList(0, Math.min(5, push.size())).stream().map(Api::pushCommit).toList(),
                                "HeadCommit", pushCommit(head), "CompareURL", compare, "Len", push.size())), Git.when(head)));
                if (Git.when(oldest).isBefore(earliest)) earliest = Git.when(oldest);
            }
        }
        for (Git.Tag t : r.git.tags()) out.add(new Event(name + "/tag/" + t.name(), "push_tag", actor(t.who()), r, "refs/tags/" + t.name(), "", t.who().getWhenAsInstant()));
        String created = text(r.meta, "created_at");
        out.add(new Event(name + "/created", "create_repo", store.signedIn, r, "", "",
                created != null ? Store.instant(created) : earliest.minusSeconds(60)));
        for (JsonObject i : store.issuesOf(r)) {
            JsonObject pr = Store.pr(i);
            String n = text(i, "number"), title = text(i, "title"), key = name + "#" + n, kind = pr != null ? "pull_request" : "issue";
            out.add(new Event(key + "/open", "create_" + kind, text(i, "user"), r, "", n + "|" + title, Store.instant(text(i, "created_at"))));
            for (JsonElement ce : Store.array(i, "comments")) {
                JsonObject c = ce.getAsJsonObject();
                String body = or(text(c, "body"), "");
                out.add(new Event(key + "/comment/" + text(c, "id"), pr != null ? "comment_pull" : "comment_issue", text(c, "user"), r, "",
                        n + "|" + (body.length() > 200 ? body.substring(0, 200) + "…" : body), Store.instant(text(c, "created_at"))));
            }
            for (JsonElement ve : Store.array(i, "reviews")) {
                JsonObject v = ve.getAsJsonObject();
                String op = switch (or(text(v, "state"), "")) {
                    case "APPROVED" -> "approve_pull_request";
                    case "REQUEST_CHANGES" -> "reject_pull_request";
                    case "COMMENT" -> "comment_pull";
                    default -> null;
                };
                if (op != null) out.add(new Event(key + "/review/" + text(v, "id"), op, text(v, "user"), r, "", n + "|" + or(text(v, "body"), ""), Store.instant(text(v, "submitted_at"))));
            }
            if (Store.bool(pr, "merged")) {
                out.add(new Event(key + "/merge", "merge_pull_request", or(text(pr, "merged_by"), text(i, "user")), r, "", n + "|" + title, Store.instant(text(pr, "merged_at"))));
            } else if ("closed".equals(text(i, "state")) && text(i, "closed_at") != null) {
                out.add(new Event(key + "/close", "close_" + kind, or(text(i, "closed_by"), text(i, "user")), r, "", n + "|" + title, Store.instant(text(i, "closed_at"))));
            }
        }
        return out;
    }

    private String actor(PersonIdent p) {
        return or(store.userFor(p.getName(), p.getEmailAddress()), store.signedIn);
    }

    private static JsonObject pushCommit(RevCommit c) {
        PersonIdent a = c.getAuthorIdent(), m = c.getCommitterIdent();
        return obj("Sha1", c.name(), "Message", c.getFullMessage(), "AuthorEmail", a.getEmailAddress(), "AuthorName", a.getName(),
                "CommitterEmail", m.getEmailAddress(), "CommitterName", m.getName(), "Timestamp", Git.date(m));
    }
}
