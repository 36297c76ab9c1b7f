package com.elrilix.whitelabel.model

import java.util.Date

// Server lists that the app only keeps up to date: the server id and its last change.

class SafetyTopic(var id: Long? = null, var _id: Long? = null, var updatedAt: Date? = null)

/**
 * NEWEST_QUERY orders these rows by updatedAt; a row whose updatedAt is null sorts after all
 * others.
 */
class Procedure(var id: Long? = null, var _id: Long? = null, var updatedAt: Date? = null)

class ProcessFlow(var id: Long? = null, var _id: Long? = null, var updatedAt: Date? = null)

/** A project; getProjects answers the same rows as [MinimalProject], stored in one table. */
open class Project(var id: Long? = null, var _id: Long? = null, var updatedAt: Date? = null)

/**
 * It adds no fields, and ObjectMapping walks up to Project, so both classes read and write the
 * same projects columns.
 */
class MinimalProject : Project()

class AppProject(var id: Long? = null, var _id: Long? = null, var updatedAt: Date? = null)

class Category(var id: Long? = null, var _id: Long? = null, var updatedAt: Date? = null)

class Cabinet(var id: Long? = null, var _id: Long? = null, var updatedAt: Date? = null)

class CabinetFile(var id: Long? = null, var _id: Long? = null, var updatedAt: Date? = null)

class Question(var id: Long? = null, var _id: Long? = null, var updatedAt: Date? = null)

/** A client's link to a question of this app; only its question is stored. */
class ClientAppQuestion(var id: Long? = null, var updatedAt: Date? = null, var question: Question? = null)

class Employee(var id: Long? = null, var _id: Long? = null, var updatedAt: Date? = null)

class InternalUser(var id: Long? = null, var _id: Long? = null, var updatedAt: Date? = null)

class Form(var id: Long? = null, var _id: Long? = null, var updatedAt: Date? = null)

class Issue(var id: Long? = null, var _id: Long? = null, var updatedAt: Date? = null)

class ToolboxTopic(var id: Long? = null, var _id: Long? = null, var updatedAt: Date? = null)
