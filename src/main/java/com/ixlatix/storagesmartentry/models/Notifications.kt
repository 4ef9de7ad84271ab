package com.ixlatix.storagesmartentry.models

/** A message from the company to the app's users; createdDate is a server date. */
class InternalNotification(val title: String, val body: String, val createdDate: String)

/** A feature announced in the app; releaseDate is a server date. */
class ReleaseNote(val featureTitle: String, val featureDescription: String, val releaseDate: String)
