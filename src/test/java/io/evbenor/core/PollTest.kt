/*
 * Checks polls through controller.polls for clients in one backend room: a created poll reaches
 * every client under the same id, a vote changes the counts and voter lists on every client, a
 * client joining later loads the existing polls with their votes, and refused or invalid calls
 * throw before anything is sent. Poll changes arrive asynchronously, so each client waits for a
 * "poll:" event carrying the question, or for the expected counts through awaitThat, before its
 * poll list is read.
 */
package io.evbenor.core

import io.evbenor.core.feat.DytePollOption
import io.evbenor.core.feat.DytePollVote
import io.evbenor.core.stubs.backend.BackendStandIn
import io.evbenor.core.stubs.backend.TestPreset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** Polls through controller.polls: create, vote, load on join, and the preset's gates. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class PollTest {
    private val backend = BackendStandIn().start()

    @After
    fun stop() = backend.close()

    private fun client(name: String, preset: TestPreset = TestPreset.HOST) = TestClient(backend, backend.token(name, preset)).join()

    @Test
    fun aCreatedPollReachesTheOtherClient() {
        val ada = client("Ada")
        val bo = client("Bo", TestPreset.PARTICIPANT)
        // Created with anonymous true and hideVotes false; both flags and the creator's display
        // name must read the same on both clients.
        ada.controller.polls.create("Lunch?", listOf("pizza", "soup"), anonymous = true, hideVotes = false)
        bo.await("poll:Lunch?")
        // Ada waits as well, so her list is read only after the poll event has reached her too.
        ada.await("poll:Lunch?")
        for (c in listOf(ada, bo)) {
            val poll = c.controller.polls.polls.single()
            assertEquals("Lunch?", poll.question)
            // A new option starts with an empty voter list and a count of 0.
            assertEquals(listOf(DytePollOption("pizza", emptyList(), 0), DytePollOption("soup", emptyList(), 0)), poll.options)
            assertEquals(listOf(true, false, "Ada"), listOf(poll.anonymous, poll.hideVotes, poll.createdBy))
        }
        assertEquals(ada.controller.polls.polls.single().id, bo.controller.polls.polls.single().id)
    }

    @Test
    fun aVoteIsCountedOnBothClients() {
        val ada = client("Ada")
        val bo = client("Bo", TestPreset.PARTICIPANT)
        ada.controller.polls.create("Lunch?", listOf("pizza", "soup"), anonymous = false, hideVotes = false)
        bo.await("poll:Lunch?")
        val poll = bo.controller.polls.polls.single()
        // Bo votes for the second option, so the counts must become [0, 1] on both clients.
        bo.controller.polls.vote(poll, poll.options[1])
        for (c in listOf(ada, bo)) {
            c.awaitThat("vote counted") { c.controller.polls.polls.single().options.map { it.count } == listOf(0, 1) }
            // The vote is recorded with the voter's peer id and display name, since this poll is
            // not anonymous.
            assertEquals(listOf(DytePollVote(bo.controller.self.id, "Bo")), c.controller.polls.polls.single().options[1].votes)
            c.await("pollUpdates")
        }
        // Voting changes the existing poll in place instead of adding a second one.
        assertEquals(1, ada.controller.polls.polls.size)
    }

    @Test
    fun aClientThatJoinsLaterLoadsThePolls() {
        val ada = client("Ada")
        ada.controller.polls.create("Lunch?", listOf("pizza", "soup"), anonymous = false, hideVotes = false)
        ada.await("poll:Lunch?")
        val created = ada.controller.polls.polls.single()
        // Ada votes and the count is confirmed before Cy joins, so Cy can only learn it by loading
        // the room's polls.
        ada.controller.polls.vote(created, created.options[0])
        ada.awaitThat("vote counted") { ada.controller.polls.polls.single().options[0].count == 1 }

        val cy = client("Cy", TestPreset.PARTICIPANT)
        cy.await("poll:Lunch?")
        val poll = cy.controller.polls.polls.single()
        // The late client sees counts [1, 0] and Ada as the only voter on the first option.
        assertEquals(listOf(1, 0), poll.options.map { it.count })
        assertEquals("Ada", poll.options[0].votes?.single()?.name)
    }

    @Test
    fun createAndVoteAreRefusedWithoutThePermission() {
        val ada = client("Ada")
        // The PARTICIPANT preset with pollsVote switched off; creating a poll is refused for Bo as
        // well.
        val bo = client("Bo", TestPreset.PARTICIPANT.copy(pollsVote = false))
        assertThrows(UnsupportedOperationException::class.java) {
            bo.controller.polls.create("Mine?", listOf("yes"), anonymous = false, hideVotes = false)
        }
        ada.controller.polls.create("Lunch?", listOf("pizza"), anonymous = false, hideVotes = false)
        bo.await("poll:Lunch?")
        val poll = bo.controller.polls.polls.single()
        assertThrows(UnsupportedOperationException::class.java) { bo.controller.polls.vote(poll, poll.options[0]) }
        // An option that is not part of the poll throws IllegalArgumentException even for the
        // host, and so does a blank question.
        assertThrows(IllegalArgumentException::class.java) {
            ada.controller.polls.vote(poll, DytePollOption("not an option", emptyList(), 0))
        }
        assertThrows(IllegalArgumentException::class.java) {
            ada.controller.polls.create(" ", listOf("a"), anonymous = false, hideVotes = false)
        }
        val sent = backend.roomNode.received.map { it.type }
        // Of all the refused and invalid calls, none reached the room node: only Ada's one valid
        // create was sent, and no vote_poll.
        assertEquals(listOf("new_poll"), sent.filter { it == "new_poll" || it == "vote_poll" })
        // Bo's poll still has no votes after the refused vote.
        assertTrue(bo.controller.polls.polls.single().options.all { it.count == 0 })
    }
}
