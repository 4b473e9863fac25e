/*
 * Part of the Gitea stand-in: a stand-in for a Gitea server for local runs and tests.
 * Reads one git repository on disk with JGit: refs, commits, trees, blobs, diffs and patches.
 */
package com.alletix.ubgitea.stubs.gitea;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffEntry.ChangeType;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.lib.*;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;

/**
 * Wraps one opened JGit Repository, which close releases. Lookups such as commit, find and treeOf
 * return null when a ref, id or path is unknown. changes, diff and patch all compare a commit with
 * its first parent, or with the empty tree for a root commit, through the same rename-detecting
 * DiffFormatter. The repository is read straight from disk on each call.
 */
final class Git implements AutoCloseable {
    /** Go's time.RFC3339, as Gitea writes dates: Z or the commit's own offset. */
    static final DateTimeFormatter RFC3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    final Repository repo;

    /** Opens a bare repository at path, or the work tree's repository found from path upward. */
    Git(Path path) throws IOException {
        FileRepositoryBuilder builder = new FileRepositoryBuilder();
        Path abs = path.toAbsolutePath().normalize();
        if (abs.resolve("HEAD").toFile().isFile() && abs.resolve("objects").toFile().isDirectory()) builder.setGitDir(abs.toFile());
        else builder.findGitDir(abs.toFile());
        if (builder.getGitDir() == null) throw new IOException("no git repository at or above " + abs);
        repo = builder.setMustExist(true).build();
    }

    @Override
    public void close() {
        repo.close();
    }

    static String date(PersonIdent p) {
        return OffsetDateTime.ofInstant(p.getWhenAsInstant(), p.getZoneId()).format(RFC3339);
    }

    static Instant when(RevCommit c) {
        return c.getCommitterIdent().getWhenAsInstant();
    }

    static String trimSlashes(String path) {
        return path == null ? "" : path.trim().replaceAll("^/+|/+$", "");
    }

    String defaultBranch() throws IOException {
        Ref head = repo.exactRef(Constants.HEAD);
        List<Ref> branches = branches();
        return head != null && head.isSymbolic() ? Repository.shortenRefName(head.getTarget().getName())
                : branches.isEmpty() ? "main" : Repository.shortenRefName(branches.get(0).getName());
    }

    List<Ref> branches() throws IOException {
        return repo.getRefDatabase().getRefsByPrefix(Constants.R_HEADS);
    }

    boolean isBranch(String name) throws IOException {
        return repo.exactRef(Constants.R_HEADS + name) != null;
    }

    boolean isTag(String name) throws IOException {
        return repo.exactRef(Constants.R_TAGS + name) != null;
    }

    /** The commit of a branch, tag, or full or abbreviated commit id; null if nothing matches. */
    RevCommit commit(String ref) {
        if (ref == null || ref.isBlank()) return null;
        try (RevWalk walk = new RevWalk(repo)) {
            Ref r = repo.exactRef(Constants.R_HEADS + ref);
            if (r == null) r = repo.exactRef(Constants.R_TAGS + ref);
            ObjectId id = r != null ? r.getObjectId() : ref.matches("[0-9a-fA-F]{4,40}") ? repo.resolve(ref + "^{commit}") : null;
            return id == null ? null : walk.parseCommit(id);
        } catch (Exception e) {
            return null;
        }
    }

    RevCommit parse(ObjectId id) throws IOException {
        try (RevWalk walk = new RevWalk(repo)) {
            return walk.parseCommit(id);
        }
    }

    /** A tag: its ref target, the commit it points at, and the tag object when annotated. */
    record Tag(String name, ObjectId id, RevCommit commit, RevTag tag) {
        PersonIdent who() {
            return tag != null && tag.getTaggerIdent() != null ? tag.getTaggerIdent() : commit.getCommitterIdent();
        }
    }

    /** Tags, newest first (by tagger, else commit date). */
    List<Tag> tags() throws IOException {
        List<Tag> out = new ArrayList<>();
        try (RevWalk walk = new RevWalk(repo)) {
            for (Ref ref : repo.getRefDatabase().getRefsByPrefix(Constants.R_TAGS)) {
                RevObject object = walk.parseAny(ref.getObjectId());
                if (walk.peel(object) instanceof RevCommit c) {
                    walk.parseBody(c);
                    out.add(new Tag(Repository.shortenRefName(ref.getName()), ref.getObjectId(), c, object instanceof RevTag t ? t : null));
                }
            }
        }
        out.sort(Comparator.comparing((Tag t) -> t.who().getWhenAsInstant()).reversed());
        return out;
    }

    /** Commits from start, newest first; only those touching path when one is given; first parents only if asked. */
    List<RevCommit> log(ObjectId start, String path, int cap, boolean firstParent) throws IOException {
        List<RevCommit> out = new ArrayList<>();
        try (RevWalk walk = new RevWalk(repo)) {
            walk.setFirstParent(firstParent);
            if (!trimSlashes(path).isEmpty()) walk.setTreeFilter(AndTreeFilter.create(PathFilter.create(trimSlashes(path)), TreeFilter.ANY_DIFF));
            walk.markStart(walk.parseCommit(start));
            for (RevCommit c : walk) {
                if (out.size() >= cap) break;
                out.add(c);
            }
        }
        return out;
    }

    /** A tree entry; path is the full path (in a recursive git tree listing, the path inside that tree). */
    record Entry(String name, String path, FileMode mode, ObjectId id) {
        String type() {
            return mode == FileMode.TREE ? "dir" : mode == FileMode.SYMLINK ? "symlink" : mode == FileMode.GITLINK ? "submodule" : "file";
        }

        String gitType() {
            return mode == FileMode.TREE ? "tree" : mode == FileMode.GITLINK ? "commit" : "blob";
        }
    }

    /** The entry at path in the commit (the root tree for an empty path); null if absent. */
    Entry find(RevCommit commit, String path) throws IOException {
        String p = trimSlashes(path);
        if (p.isEmpty()) return new Entry("", "", FileMode.TREE, commit.getTree());
        try (TreeWalk walk = TreeWalk.forPath(repo, p, commit.getTree())) {
            return walk == null ? null : new Entry(walk.getNameString(), walk.getPathString(), walk.getFileMode(0), walk.getObjectId(0));
        }
    }

    /** Children of a tree in git order; with recursive, every descendant. */
    List<Entry> list(ObjectId tree, String parent, boolean recursive) throws IOException {
        List<Entry> out = new ArrayList<>();
        try (TreeWalk walk = new TreeWalk(repo)) {
            walk.addTree(tree);
            while (walk.next()) {
                String rel = walk.getPathString();
                out.add(new Entry(walk.getNameString(), recursive || parent.isEmpty() ? rel : parent + "/" + rel, walk.getFileMode(0), walk.getObjectId(0)));
                if (recursive && walk.isSubtree()) walk.enterSubtree();
            }
        }
        return out;
    }

    /** The tree of a branch, tag or commit id, or a tree id itself; null if none. */
    ObjectId treeOf(String sha) {
        RevCommit c = commit(sha);
        try {
            return c != null ? c.getTree() : sha.matches("[0-9a-fA-F]{4,40}") ? repo.resolve(sha + "^{tree}") : null;
        } catch (Exception e) {
            return null;
        }
    }

    long size(ObjectId id) throws IOException {
        try (ObjectReader reader = repo.newObjectReader()) {
            return reader.getObjectSize(id, Constants.OBJ_BLOB);
        }
    }

    byte[] bytes(ObjectId id) throws IOException {
        // Reads at most 64 MiB of a blob into memory, and JGit throws for a larger object, whereas
        // Gitea streams raw files of any size.
        return repo.open(id, Constants.OBJ_BLOB).getBytes(64 << 20);
    }

    /** A file changed by a commit against its first parent, with Gitea's status names. */
    record Change(String status, String path, String oldPath, int additions, int deletions) {
    }

    List<Change> changes(RevCommit commit) throws IOException {
        List<Change> out = new ArrayList<>();
        try (DiffFormatter formatter = formatter(DisabledOutputStream.INSTANCE)) {
            for (DiffEntry e : scan(formatter, commit)) {
                int add = 0, del = 0;
                for (Edit edit : formatter.toFileHeader(e).toEditList()) {
                    add += edit.getLengthB();
                    del += edit.getLengthA();
                }
                ChangeType t = e.getChangeType();
                boolean moved = t == ChangeType.RENAME || t == ChangeType.COPY;
                out.add(new Change(t == ChangeType.ADD ? "added" : t == ChangeType.DELETE ? "deleted" : t == ChangeType.RENAME ? "renamed" : t == ChangeType.COPY ? "copied" : "modified",
                        t == ChangeType.DELETE ? e.getOldPath() : e.getNewPath(), moved ? e.getOldPath() : null, add, del));
            }
        }
        return out;
    }

    /** `git diff -M parent commit` (against the empty tree for a root commit). */
    String diff(RevCommit commit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DiffFormatter formatter = formatter(out)) {
            formatter.format(scan(formatter, commit));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** `git format-patch --no-signature --stdout` of one commit. */
    String patch(RevCommit c) throws IOException {
        PersonIdent a = c.getAuthorIdent();
        String[] message = c.getFullMessage().split("\n", 2);
        StringBuilder out = new StringBuilder("From " + c.name() + " Mon Sep 17 00:00:00 2001\nFrom: " + a.getName() + " <" + a.getEmailAddress() + ">\nDate: "
                + DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z", Locale.ROOT).format(OffsetDateTime.ofInstant(a.getWhenAsInstant(), a.getZoneId()))
                + "\nSubject: [PATCH] " + message[0].trim() + "\n\n" + (message.length > 1 && !message[1].isBlank() ? message[1].strip() + "\n" : "") + "---\n");
        List<Change> changes = changes(c);
        int width = changes.stream().mapToInt(x -> name(x).length()).max().orElse(1), adds = 0, dels = 0;
        for (Change x : changes) {
            // Each bar is cut at 50 characters on its own, whereas git scales the bars of all
            // lines in proportion to fit its stat width, so the stats of large changes differ from
            // git's.
            out.append(String.format(" %-" + width + "s | %d %s%s%n", name(x), x.additions + x.deletions, "+".repeat(Math.min(x.additions, 50)), "-".repeat(Math.min(x.deletions, 50))));
            adds += x.additions;
            dels += x.deletions;
        }
        out.append(' ').append(changes.size()).append(changes.size() == 1 ? " file changed" : " files changed");
        if (adds > 0) out.append(", ").append(adds).append(adds == 1 ? " insertion(+)" : " insertions(+)");
        if (dels > 0) out.append(", ").append(dels).append(dels == 1 ? " deletion(-)" : " deletions(-)");
        return out.append("\n\n").append(diff(c)).append('\n').toString();
    }

    private static String name(Change c) {
        return c.oldPath == null ? c.path : c.oldPath + " => " + c.path;
    }

    private DiffFormatter formatter(OutputStream out) {
        DiffFormatter formatter = new DiffFormatter(out);
        formatter.setRepository(repo);
        formatter.setDetectRenames(true);
        return formatter;
    }

    private List<DiffEntry> scan(DiffFormatter formatter, RevCommit commit) throws IOException {
        try (RevWalk walk = new RevWalk(repo); ObjectReader reader = repo.newObjectReader()) {
            RevCommit c = walk.parseCommit(commit);
            var now = new CanonicalTreeParser(null, reader, c.getTree());
            return formatter.scan(c.getParentCount() == 0 ? new EmptyTreeIterator() : new CanonicalTreeParser(null, reader, walk.parseCommit(c.getParent(0)).getTree()), now);
        }
    }
}
