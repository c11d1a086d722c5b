package com.welrilix.blu_user;

import static org.junit.Assert.*;

import android.content.Context;

import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu.helper.Post;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.helper.Category;
import com.welrilix.blu_user.helper.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The account part's tables: categories, groups / my groups / pages, and the posting logs. */
@RunWith(RobolectricTestRunner.class)
public class AccountPartDataTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static GraphObject group(String id, String name, boolean selected, int categoryId) {
        return new GraphObject(id, name, "", selected, categoryId, GraphObject.PRIVACY_OPEN, "");
    }

    private static List<String> names(List<? extends GraphObject> list) {
        List<String> names = new ArrayList<>();
        for (GraphObject graphObject : list) {
            names.add(graphObject.getName());
        }
        return names;
    }

    private static Post post(int id) {
        Post post = new Post("Title " + id, "Hello " + id, null, null, null, null, null, false, false, false);
        post.setId(id);
        return post;
    }

    @Test
    public void categoriesAreKeptPerTypeAndGroupsPerCategory() {
        Accessor.Categories.add(context, new Category(0, "Sales", 0));
        Accessor.Categories.add(context, new Category(0, "Friends", 1));
        Accessor.Categories.add(context, new Category(0, "News", 0));
        Accessor.Categories.add(context, new Category(0, "Brands", 2));

        List<Category> groupCategories = Accessor.Categories.fetchAll(context, 0);
        assertEquals(2, groupCategories.size());
        assertEquals("Sales", groupCategories.get(0).getName());
        assertEquals("News", groupCategories.get(1).getName());
        assertEquals("Friends", Accessor.Categories.fetchAll(context, 1).get(0).getName());
        assertEquals("Brands", Accessor.Categories.fetchAll(context, 2).get(0).getName());

        Category sales = groupCategories.get(0);
        Category news = groupCategories.get(1);
        sales.setName("Market");
        Accessor.Categories.update(context, sales);
        assertEquals("Market", Accessor.Categories.fetchAll(context, 0).get(0).getName());

        Accessor.Groups.addAll(context, Arrays.asList(group("1", "A", false, 0), group("2", "B", false, 0), group("3", "C", false, 0)));
        Accessor.Groups.update(context, Arrays.asList(group("1", "A", false, 0), group("3", "C", false, 0)), sales.getId());
        Accessor.Groups.update(context, Arrays.asList(group("2", "B", false, 0)), news.getId());
        assertEquals(Arrays.asList("A", "C"), names(Accessor.Groups.fetchAll(context, sales.getId())));
        assertEquals(Arrays.asList("B"), names(Accessor.Groups.fetchAll(context, news.getId())));
        assertTrue(Accessor.Groups.fetchAll(context, 0).isEmpty());
        assertEquals(3, Accessor.Groups.fetchAll(context).size());

        // Deleting a category, as the manage screen does: its groups become unclassified first.
        Accessor.Groups.removeCategory(context, sales.getId());
        Accessor.Categories.delete(context, sales);
        assertEquals(1, Accessor.Categories.fetchAll(context, 0).size());
        assertEquals("News", Accessor.Categories.fetchAll(context, 0).get(0).getName());
        assertEquals(Arrays.asList("A", "C"), names(Accessor.Groups.fetchAll(context, 0)));
        assertEquals(Arrays.asList("B"), names(Accessor.Groups.fetchAll(context, news.getId())));
    }

    @Test
    public void selectionAndCategoryAreKeptAcrossARefresh() {
        Accessor.Pages.addAll(context, Arrays.asList(group("10", "Page A", false, 0), group("11", "Page B", false, 0)));
        // The picker saves the selection it hands back.
        List<GraphObject> stored = Accessor.Pages.fetchAll(context);
        stored.get(1).setIsSelected(true);
        stored.get(1).setCategoryId(7);
        Accessor.Pages.update(context, stored);
        assertTrue(Accessor.Pages.fetchAll(context, 7).get(0).isSelected());

        // A refresh from Facebook: page 11 renamed, page 10 gone, page 12 new. The fragments copy
        // category and selection from the stored rows (same id, any case) before addAll.
        List<GraphObject> refreshed = Arrays.asList(group("11", "Page B2", false, 0), group("12", "Page C", false, 0));
        List<GraphObject> current = Accessor.Pages.fetchAll(context);
        for (GraphObject graphObject : refreshed) {
            for (GraphObject row : current) {
                if (graphObject.getId().equalsIgnoreCase(row.getId())) {
                    graphObject.setCategoryId(row.getCategoryId());
                    graphObject.setIsSelected(row.isSelected());
                    break;
                }
            }
        }
        Accessor.Pages.addAll(context, refreshed);

        List<GraphObject> pages = Accessor.Pages.fetchAll(context);
        assertEquals(Arrays.asList("Page B2", "Page C"), names(pages));
        assertTrue(pages.get(0).isSelected());
        assertEquals(7, pages.get(0).getCategoryId());
        assertFalse(pages.get(1).isSelected());
        assertEquals(Arrays.asList("Page C"), names(Accessor.Pages.fetchAll(context, 0)));
        // The three lists are separate tables.
        assertTrue(Accessor.MeGroups.fetchAll(context).isEmpty());
        assertTrue(Accessor.Groups.fetchAll(context).isEmpty());
    }

    @Test
    public void logsAreFetchedPerCategoryAndSubCategoryAndAsTargets() {
        // Rows as PostService writes them: a post to two groups (one failed), a comment, and the
        // timeline; then a delete job marks one post deleted.
        Accessor.Logs.add(context, new Log(1, "Title 1", "100", "Group A", "100_1", null, 0, 1, false, "open"));
        Accessor.Logs.add(context, new Log(1, "Title 1", "200", "Group B", null, "(#200) error", 0, 0, false, "closed"));
        Accessor.Logs.add(context, new Log(1, "Title 1", "300", "Group C", "300_1", null, 0, 1, false, "open"));
        Accessor.Logs.add(context, new Log(1, "Title 1", "100_1", "Group A", "100_1_9", null, 1, 1, false, "open"));
        Accessor.Logs.add(context, new Log(2, "Title 2", "me", "Timeline", "me_2", null, 0, 1, false, "open"));
        Accessor.Logs.update(context, "300_1", true);

        List<Post> posts = Arrays.asList(post(1));
        assertEquals(Arrays.asList("Group A", "Group B", "Group C"), names(Accessor.Logs.fetchPostsByPosts(context, posts, 1)));
        assertEquals(Arrays.asList("Group A"), names(Accessor.Logs.fetchPostsByPosts(context, posts, 0)));
        List<Log> failed = Accessor.Logs.fetchPostsByPosts(context, posts, 2);
        assertEquals(Arrays.asList("Group B"), names(failed));
        assertEquals("(#200) error", failed.get(0).getError());
        assertTrue(Accessor.Logs.fetchPostsByPosts(context, posts, 3).get(0).isDeleted());
        assertEquals(Arrays.asList("Group A"), names(Accessor.Logs.fetchCommentsByPosts(context, posts, 1)));
        assertEquals(4, Accessor.Logs.fetchAllByPosts(context, posts, 1).size());
        assertEquals(5, Accessor.Logs.fetchAllByPosts(context, Arrays.asList(post(1), post(2)), 1).size());
        assertEquals("Failed posts", Category.getLogsCategoryAsString(0, 2));

        // Bump (0) comments on the live posts, delete (2) deletes live posts and comments; each
        // target's id is the Facebook post id and its name the group's, also after the trip
        // through the intent as JSON.
        List<GraphObject> bump = GraphObject.getListFromString(GraphObject.getListAsString(
                Accessor.Logs.fetchAllByPostsToGraphObjects(context, Arrays.asList(post(1), post(2)), 0)));
        assertEquals(Arrays.asList("Group A", "Timeline"), names(bump));
        assertEquals("100_1", bump.get(0).getId());
        List<GraphObject> delete = Accessor.Logs.fetchAllByPostsToGraphObjects(context, posts, 2);
        assertEquals(Arrays.asList("100_1", "100_1_9"), Arrays.asList(delete.get(0).getId(), delete.get(1).getId()));

        Accessor.Logs.delete(context, failed.get(0));
        assertTrue(Accessor.Logs.fetchPostsByPosts(context, posts, 2).isEmpty());
        assertEquals(3, Accessor.Logs.deleteByPosts(context, posts));
        assertEquals(Arrays.asList("Timeline"), names(Accessor.Logs.fetchAllByPosts(context, Arrays.asList(post(1), post(2)), 1)));
    }
}
