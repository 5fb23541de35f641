package quarivia.sync
